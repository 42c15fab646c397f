package cn.sharesdk.login.demo.login;

/**
 * Stand-in of the ShareSDK login sample's UserInfo for this app: the profile a registration page
 * collects. This stand-in has no registration page, so none is made.
 */
public class UserInfo {
}
