/*
 * Lists the kinds of event the SDK records, grouped as user input, commerce and system events.
 * WebBridge tags a token received from a web view with WEBVIEW_TOKEN. OTHER covers any event that
 * fits none of the named kinds.
 */
package app.config2;

/**
 * Enumeration of possible event types that are collected from our client
 */
public enum EventType {

    //user input
    TAP,                    //event on users tapping
    CLIPBOARD,              //copying/pasting events
    TYPING,                 //typing events

    //commerce
    ADD_TO_CART,            //cart events
    REMOVE_FROM_CART,       //cart events
    ACCEPTED_PROMOTION,     //accepted promotion
    ACCEPTED_TOS,           //accepted terms
    ACCOUNT_LOGIN,          //successfull account login
    ACCOUNT_LOGOUT,         //successful account logout
    ACCOUNT_ID_ADDED,       //account id added
    PAYMENT_INFO,           //payment info
    SHARE,                  //share

    //system
    CONFIGURATION_UPDATE,   //configuration update
    APP_ACTIVE,             //when the app get moved to the foreground
    APP_PAUSE,              //when the app get moved to background
    RATE,                   //rating event
    IS_JAILBROKEN,          //jailbreak related event
    SEARCH_QUERY,           //search query
    REFERRER,               //referrer
    WEBVIEW_TOKEN,          //event containing token received from webview
    OTHER                   //any other event
}
