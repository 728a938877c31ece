/*
 * Gives direct typed references to the nine views of the feed layout: its root plus eight
 * children. inflate creates the layout from R.layout.fragment_feed and passes the root view to
 * bind. bind looks up each required child by id and calls the private constructor only when all
 * eight are found. Otherwise it throws, naming the first id it could not find. The fields never
 * change after construction.
 */
package com.dorvoro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.dorvoro.app.R;

/**
 * View binding for the Feed tab layout.
 */
public final class FragmentFeedBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final RecyclerView feedList;
    @NonNull
    public final TextView feedMessage;
    @NonNull
    public final LinearLayout feedMessageBlock;
    @NonNull
    public final MaterialButton feedNotifications;
    @NonNull
    public final ProgressBar feedProgress;
    @NonNull
    public final MaterialButton feedRetry;
    @NonNull
    public final MaterialButton feedSignIn;
    @NonNull
    public final MaterialButton feedSwitches;

    /**
     * Private, so instances come only from bind, which has already checked every child for null.
     */
    private FragmentFeedBinding(@NonNull LinearLayout rootView,
                                @NonNull RecyclerView feedList,
                                @NonNull TextView feedMessage,
                                @NonNull LinearLayout feedMessageBlock,
                                @NonNull MaterialButton feedNotifications,
                                @NonNull ProgressBar feedProgress,
                                @NonNull MaterialButton feedRetry,
                                @NonNull MaterialButton feedSignIn,
                                @NonNull MaterialButton feedSwitches) {
        this.rootView = rootView;
        this.feedList = feedList;
        this.feedMessage = feedMessage;
        this.feedMessageBlock = feedMessageBlock;
        this.feedNotifications = feedNotifications;
        this.feedProgress = feedProgress;
        this.feedRetry = feedRetry;
        this.feedSignIn = feedSignIn;
        this.feedSwitches = feedSwitches;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentFeedBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent and no attaching, the root is created without a parent, and the
        // caller must add it to a view hierarchy.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentFeedBinding inflate(@NonNull LayoutInflater inflater,
                                              @Nullable ViewGroup parent,
                                              boolean attachToParent) {
        // Inflating with attach false returns the layout's own root rather than the parent, which
        // is what bind needs. The parent, if given, only supplies layout parameters. When
        // attachToParent is true the parent must be non-null, or addView throws a
        // NullPointerException.
        View root = inflater.inflate(R.layout.fragment_feed, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentFeedBinding bind(@NonNull View rootView) {
        // Holds the id of the most recent lookup, so after a break it names the child that was
        // missing.
        int id;
        // Any missing required child leaves the block with its id set for the error message.
        missingId: {
            // Lookups run in this order, so when several children are missing, only the first one
            // in this order is reported.
            id = R.id.feed_list;
            RecyclerView feedList = ViewBindings.findChildViewById(rootView, id);
            if (feedList == null) {
                break missingId;
            }
            id = R.id.feed_message;
            TextView feedMessage = ViewBindings.findChildViewById(rootView, id);
            if (feedMessage == null) {
                break missingId;
            }
            id = R.id.feed_message_block;
            LinearLayout feedMessageBlock = ViewBindings.findChildViewById(rootView, id);
            if (feedMessageBlock == null) {
                break missingId;
            }
            id = R.id.feed_notifications;
            MaterialButton feedNotifications = ViewBindings.findChildViewById(rootView, id);
            if (feedNotifications == null) {
                break missingId;
            }
            id = R.id.feed_progress;
            ProgressBar feedProgress = ViewBindings.findChildViewById(rootView, id);
            if (feedProgress == null) {
                break missingId;
            }
            id = R.id.feed_retry;
            MaterialButton feedRetry = ViewBindings.findChildViewById(rootView, id);
            if (feedRetry == null) {
                break missingId;
            }
            id = R.id.feed_sign_in;
            MaterialButton feedSignIn = ViewBindings.findChildViewById(rootView, id);
            if (feedSignIn == null) {
                break missingId;
            }
            id = R.id.feed_switches;
            MaterialButton feedSwitches = ViewBindings.findChildViewById(rootView, id);
            if (feedSwitches == null) {
                break missingId;
            }

            // The cast requires the layout's root to be a LinearLayout; any other root type throws
            // a ClassCastException here.
            return new FragmentFeedBinding((LinearLayout) rootView, feedList, feedMessage,
                    feedMessageBlock, feedNotifications, feedProgress, feedRetry, feedSignIn,
                    feedSwitches);
        }
        // getResourceName turns the numeric id into its readable resource name, so the message
        // shows the layout id that has no matching view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
