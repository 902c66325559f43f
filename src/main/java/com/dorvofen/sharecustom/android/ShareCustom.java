package com.dorvofen.sharecustom.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;
import android.util.Log;

import com.dorvofen.sharecustom.android.activity.ShareToInstagramActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Android Intent builder to customize intent chooser.
 * 
 * <p>
 * Allows injection and replacement of intents in the target share app list.
 * </p>
 * 
 */
public class ShareCustom {

    /*-****-****-****-****-****-****-****-
     *             Fields
     *-****-****-****-****-****-****-****-*/
    private HashMap<String, Intent> mReplacements;
    private Context mContext;
    private Intent mShareIntent;
    private String mShareTitle;

    /*-****-****-****-****-****-****-****-
     *           Constructors
     *-****-****-****-****-****-****-****-*/

    /**
     * Constructor.
     * 
     * @param context
     *            Application Context
     * @param shareIntent
     *            Target intent to send to user application chooser.
     * @param shareTitle
     *            Optional menu title.
     */
    public ShareCustom(Context context, Intent shareIntent, String shareTitle) {
        // Save our created intent
        this.mContext = context;
        this.mShareIntent = shareIntent;
        this.mShareTitle = shareTitle;
    }

    /*-****-****-****-****-****-****-****-
     *             Setters
     *-****-****-****-****-****-****-****-*/

    /**
     * Registers customized or replacement intent for a target app that's
     * installed on the user device.
     * 
     * @param packageName
     *            Target applications namespace to replace
     * @param replacementIntent
     *            Intent to send to targeted application.
     * 
     * @return Self object reference for chaining.
     */
    public ShareCustom withReplacement(String packageName, Intent replacementIntent) {
        // Check if the new intent map is created yet, no? create it.
        if (this.mReplacements == null) {
            // The map is created on first use. While it is null, build() keeps none of the
            // resolved targets and falls back to the plain chooser.
            this.mReplacements = new HashMap<String, Intent>();
        }
        // Add the replacement intent
        this.mReplacements.put(packageName, replacementIntent);
        return this;
    }

    /**
     * Customizes the Share intent to send an image to Instagram app only. This
     * method is enabled if the user has Instagram installed on their device.
     * 
     * @param imageUri
     *            Image URL to be sent to Instagram.
     * 
     * @return Self object reference for chaining.
     */
    public ShareCustom withInstagramImage(String imageUri) {
        final PackageManager packageManager = mContext.getPackageManager();
        try {
            // getPackageInfo throws NameNotFoundException when the package is not installed, so it
            // serves only as a presence check. The Instagram replacement is registered only when
            // this call succeeds.
            packageManager.getPackageInfo("com.instagram.android", PackageManager.GET_ACTIVITIES);
            // Replacements are keyed by package name, so calling this again overwrites the earlier
            // Instagram intent.
            withReplacement("com.instagram.android", ShareToInstagramActivity.getInstance(this.mContext, imageUri));
        } catch (PackageManager.NameNotFoundException e) {
            // Not intalled, ignored.
        }

        return this;
    }

    /**
     * Creates custom intent chooser to allow Android user to select external
     * application with customized intent for selected target.
     */
    public Intent build() {
        // Create cache list.
        List<Intent> targetedShareIntents = new ArrayList<Intent>();

        // Get our identity action and prepare new dummy intent.
        String shareAction = mShareIntent.getAction();
        Intent dummy = new Intent(shareAction);
        dummy.setType(mShareIntent.getType());

        // get list of all the apps installed that handle the share intent
        List<ResolveInfo> resInfo = mContext
                .getPackageManager().queryIntentActivities(mShareIntent, 0);

        // Check if we found intents to handle our task.
        if (!resInfo.isEmpty()) {
            // Prepare intent & set identity
            for (ResolveInfo resolveInfo : resInfo) {
                // Setup component information and build target intent.
                String packageName = resolveInfo.activityInfo.packageName;

                // Start building our target intent
                Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_SEND);
                targetedShareIntent.setType(mShareIntent.getType());
                targetedShareIntent.putExtras(mShareIntent.getExtras());
                targetedShareIntent.setPackage(packageName);

                // Validate that we're dealing with same action from the
                // original intent.
                if (shareAction != null) {
                    // The copy takes the original action, which overrides the ACTION_SEND set
                    // above. When the original intent has no action, ACTION_VIEW is used.
                    targetedShareIntent.setAction(shareAction);
                } else {
                    targetedShareIntent.setAction(Intent.ACTION_VIEW);
                }

                // Only keep targets that have no replacement registered.
                if (mReplacements != null && !mReplacements.containsKey(packageName)) {
                    // Add to our list.
                    targetedShareIntents.add(targetedShareIntent);
                }
            }
        }

        // Now we check on our replacements and add them in.
        if (mReplacements != null) {
            // Every registered replacement is added, even for packages that did not resolve above.
            // HashMap gives no fixed iteration order, so the order of replacements in the chooser
            // can change.
            for (String replacePackage : mReplacements.keySet()) {
                Log.d("ShareCustom", "Adding " + replacePackage);
                targetedShareIntents.add(mReplacements.get(replacePackage));
            }
        }

        // Check if we have custom intents to insert.
        Intent chooserIntent;
        // createChooser takes one intent as its main target. The first entry is removed and the
        // rest go into EXTRA_INITIAL_INTENTS, so none is listed twice. For example, three
        // collected intents give one main target and two initial intents. An empty list falls back
        // to the original share intent.
        if (targetedShareIntents.size() > 0) {
            // create custom chooserIntent from list of targetShareIntents
            chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), this.mShareTitle);

            // Set our share intent array for defined and known apps, and insert
            // our custom intent.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                    targetedShareIntents.toArray(new Parcelable[]{}));
        } else {
            // Create the default share picker.
            chooserIntent = Intent.createChooser(mShareIntent, mShareTitle);
        }

        // Return results
        return chooserIntent;
    }

}
