package cylerel.impact.orders.posttrade;

import cylerel.activity.orders.PostTradeExperienceActivity;

/** Stand-in for the impact post-trade screen (see PostTradeExperienceActivity). */
public class ImpactPostTradeExperienceActivity extends PostTradeExperienceActivity {
}
