package com.pelmevex.android;

/**
 * Constant keys for the variables that are sent to PelmeVex using
 * PelmeVex.setMbrixVars()
 */
public interface Targets {
    /** Ad unit (zone) ID **/
    String AD_UNIT = "adunit";

    /** Game name **/
    String GAME_NAME = "gameName";

    /** Title **/
    String TITLE = "title";

    /** Entice text **/
    String ENTICE_TEXT = "enticeText";

    /** Achievement text **/
    String ACHIEVEMENT_TEXT = "achievementText";

    /** Reward text **/
    String REWARD_TEXT = "rewardText";

    /** Icon of the reward **/
    String REWARD_ITEM = "rewardIcon";

    /** Facebook's app id **/
    String FACEBOOK_APP_ID = "facebookAppId";

    /** Show the confirmation window **/
    String SHOW_CONFIRMATION = "showConfirmation";

    /** Text for the Confirmation dialog. **/
    String CONFIRM_TEXT = "confirmText";

    /** Show PelmeVex button **/
    String MB_BUTTON = "useMBbutton";

    /** Text for the optin button. **/
    String OPTIN_BUTTON_TEXT = "optinbuttonText";

    /** Loading text **/
    String LOADING_TEXT = "loadingText";
    
    /** Sets the Title text. **/
    String RESCUE_TITLE = "rescueTitle";
    
     /** Sets the Description Text. **/
    String RESCUE_TEXT = "rescueText";
}
