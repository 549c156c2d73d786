/*
 * Starts a view intent on a market search URI through the held OpenApp activity when the view is
 * clicked; LauncherTest checks the intent's action and data.
 */
package com.bradavex.tornadolivewallpaper;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens the store's list of the maker's apps.
 */
final class MoreClickListener implements View.OnClickListener
{
	final OpenApp openApp;

	MoreClickListener(OpenApp openApp)
	{
		this.openApp = openApp;
	}

	@Override
	public void onClick(View view)
	{
		this.openApp.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Bradavex")));
	}
}
