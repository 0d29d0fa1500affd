/*
 * Abstract class with no members, so it adds no state or behaviour to anything that extends it.
 */
package cylerel.activity.quotes;

public abstract class QuotesHolderBase {
}
