// Stand-in for the AppLovin MAX SDK's reward, which the plug-in only receives.
package com.applovin.mediation;

public class MaxReward {
}
