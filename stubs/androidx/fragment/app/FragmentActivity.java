package androidx.fragment.app;

import android.app.Activity;

/**
 * Stand-in for androidx's FragmentActivity, OpenApp's base class. The real one is served only as
 * AARs whose resources need a newer framework than the one this build links against, and OpenApp
 * uses nothing of it beyond Activity.
 */
public class FragmentActivity extends Activity
{
}
