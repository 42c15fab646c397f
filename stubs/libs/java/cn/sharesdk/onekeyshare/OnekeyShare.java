package cn.sharesdk.onekeyshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import java.io.File;

/**
 * Stand-in of ShareSDK's OnekeyShare for this app: hands the title, text, link and image to
 * Android's share sheet (an ACTION_SEND chooser). The sheet has no edit page, theme, sign-in or
 * custom buttons, so the options for those have no effect.
 */
public class OnekeyShare {

	private String mPlatform;
	private String mTitle;
	private String mText;
	private String mUrl;
	private String mImagePath;

	public void setPlatform(String platform) {
		mPlatform = platform;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public void setText(String text) {
		mText = text;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public void setImagePath(String imagePath) {
		mImagePath = imagePath;
	}

	public void setTitleUrl(String titleUrl) {
	}

	public void setSilent(boolean silent) {
	}

	public void setTheme(OnekeyShareTheme theme) {
	}

	public void setDialogMode() {
	}

	public void disableSSOWhenAuthorize() {
	}

	public void setVenueName(String venueName) {
	}

	public void setVenueDescription(String venueDescription) {
	}

	public void setCustomerLogo(Bitmap logo, String label, View.OnClickListener listener) {
	}

	public void show(Context context) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.putExtra(Intent.EXTRA_SUBJECT, mTitle);
		String text = mText == null ? mUrl : mUrl == null ? mText : mText + "\n" + mUrl;
		send.putExtra(Intent.EXTRA_TEXT, text);
		if (mImagePath != null) {
			send.setType("image/*");
			send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(mImagePath)));
		} else {
			send.setType("text/plain");
		}
		// The chooser names the platform picked in the app, or else the title.
		Intent chooser = Intent.createChooser(send, mPlatform != null ? mPlatform : mTitle);
		if (!(context instanceof Activity)) {
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(chooser);
	}
}
