package cylerel.shared.ui.component;

// Empty marker type.
public abstract class PriceLadderTag { }
