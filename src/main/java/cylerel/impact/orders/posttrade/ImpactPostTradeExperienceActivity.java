package cylerel.impact.orders.posttrade;

import cylerel.activity.orders.PostTradeExperienceActivity;

/**
 * The impact app's post-trade screen: the same post-trade fragment, under the impact theme
 * (BasePostTradeExperienceActivity supports theming).
 */
public class ImpactPostTradeExperienceActivity extends PostTradeExperienceActivity {
}
