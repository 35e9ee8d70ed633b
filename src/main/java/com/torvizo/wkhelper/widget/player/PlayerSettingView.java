/*
 * Builds a layered settings overlay for a player, driven by key events. Clicking a row in the
 * primary list stores its position and slides that list out. It then shows a secondary list of
 * aspect-ratio or decoder choices beside a fading indicator column, or opens an about panel that
 * widens from zero. The preselected row is found by looking up the Callback's current value in
 * Options, and a clicked row's value goes back to the Callback. Back steps one level: from a
 * detail list or the about panel to the primary list, and from the primary list out of the view.
 * The view goes GONE only after the list's AnimListView listener fires, and showStatus records the
 * current level.
 */
package com.torvizo.wkhelper.widget.player;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanbezo.lc.AutoFrameLayout;
import com.lanbezo.lc.ScreenScaler;
import com.torvizo.wkhelper.R;
import com.torvizo.wkhelper.util.DeviceUtil;
import com.torvizo.wkhelper.util.MainGuideUtils;
import com.torvizo.wkhelper.util.RemoteSettings;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * init leaves the view GONE, so it shows only once the host makes it visible; hide and
 * showSecondary dismiss it through list animations.
 */
public class PlayerSettingView extends AutoFrameLayout {

    /** Menu options; the icon and text entries are resource ids. */
    public static final class Options {

        /**
         * Has four entries while primaryTexts has three; primaryAdapter takes its row count from
         * primaryTexts, so it reads only the first three icons.
         */
        public static final int[] primaryIcons = new int[]{
                R.drawable.player_bili_selector,
                R.drawable.player_jiema_selector,
                R.drawable.player_zimu_selector,
                R.drawable.player_guanyu_selector};

        /**
         * indicatorAdapter takes its row count from this array, three rows, and uses the icon at
         * the row's position for every row except the one at primaryPosition.
         */
        public static final int[] indicatorIcons = new int[]{
                R.drawable.player_bili_ic,
                R.drawable.player_jiema_ic,
                R.drawable.player_zimu_ic};

        /**
         * Used only for the indicator row equal to primaryPosition, in place of the plain icon.
         */
        public static final int[] indicatorSelectedIcons = new int[]{
                R.drawable.player_bili_selected_ic,
                R.drawable.player_jiema_selected_ic,
                R.drawable.player_zimu_selected_ic,
                R.drawable.player_guanyu_selected_ic};

        /**
         * Sets the number of primary rows; positions 0, 1 and 2 match the ratio, decoder and
         * subtitle cases in primaryItemClickListener.
         */
        public static final int[] primaryTexts = new int[] {
                R.string.player_primary_bili_txt,
                R.string.player_primary_jiema_txt,
                R.string.player_primary_zimu_txt};

        /**
         * Parallel to ratioTexts. The callback gets the value at a row, not the row position.
         */
        public static final int[] ratioValues = new int[]{
                4,
                2,
                5
        };

        public static final int[] ratioTexts = new int[] {
                R.string.player_bili_16_9,
                R.string.player_bili_origin,
                R.string.player_bili_4_3};

        /**
         * Parallel to decoderTexts. As with ratios, values rather than positions go to the
         * callback.
         */
        public static final int[] decoderValues = new int[] {
                1,
                3,
                2
        };

        /**
         * The decoder toast appends the text at the clicked position.
         */
        public static final int[] decoderTexts = new int[] {
                R.string.player_jiema_zhineng,
                R.string.player_jiema_ruanjie,
                R.string.player_jiema_yingjie
        };
    }

    /**
     * Supplies the current ratio and decoder as values from Options, which pick the preselected
     * row, and receives the value of a clicked row. Every call is skipped while no callback is
     * set.
     */
    public static interface Callback {

        int getAspectRatio();
        void onAspectRatioSelected(int which);

        int getDecoder();
        void onDecoderSelected(int which);
    }

    /**
     * Set in init, which each constructor runs right after super, so it exists before any adapter
     * builds a row.
     */
    private LayoutInflater inflater;
    private Callback callback;

    /**
     * Shows the category icons beside the secondary list, with the row at primaryPosition
     * highlighted.
     */
    private ListView indicatorListView;
    public AnimListView primaryListView;
    public AnimListView secondaryListView;

    private View aboutView;

    /**
     * Set by hide and showSecondary just before a list animation. listListener turns the whole
     * view GONE at onAnimEnd only while this is true and then clears it, so other animation ends
     * leave the view visible.
     */
    private boolean showing;
    /**
     * 0 while hidden or being dismissed, 1 after Back returns to the primary list, 2 while a
     * detail list or the about panel shows.
     */
    public int showStatus = 0;

    /**
     * Row last clicked in the primary list. It restores the primary selection on Back and picks
     * the highlighted indicator row.
     */
    private int primaryPosition;

    private AdapterView.OnItemClickListener primaryItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            primaryPosition = position;
            switch (position) {
            case 0:
                // Ignores the click while either list is mid-animation, so a detail list is not
                // swapped in during a slide.
                if (primaryListView.animating || secondaryListView.animating) { return; }
                showDetailList(ratioAdapter, ratioClickListener);
                if (callback != null) {
                    // A value not in ratioValues selects row 0.
                    int which = indexOf(callback.getAspectRatio(), Options.ratioValues);
                    // For example, a current ratio of 2 gives index 1, so the "origin" row is
                    // preselected.
                    secondaryListView.setSelection(which);
                }
                break;
            case 1:
                if (primaryListView.animating || secondaryListView.animating) { return; }
                showDetailList(decoderAdapter, decoderClickListener);
                if (callback != null) {
                    int which = indexOf(callback.getDecoder(), Options.decoderValues);
                    secondaryListView.setSelection(which);
                }
                break;
            case 2:
                // Subtitles only show a toast; the lists stay as they are and showStatus is
                // unchanged.
                Toast.makeText(getContext(), R.string.player_toast_no_zimu, Toast.LENGTH_SHORT).show();
                break;
            case 3:
                // A null adapter and listener leave the secondary list without rows while the
                // about panel is open; showSecondary tests for exactly that empty list.
                showDetailList(null, null);

                ImageView qrCodeImage = (ImageView) findViewById(R.id.player_about_qr_code);
                // The QR code encodes the remotely configured group URL, with qq_ic as its
                // drawable.
                MainGuideUtils.showQrCode(getContext(), qrCodeImage, RemoteSettings.getInstance().getQqGroupUrl(), R.drawable.qq_ic);

                TextView aboutVer = (TextView) findViewById(R.id.player_about_ver);
                String verTxt = DeviceUtil.getVersionName(getContext(), getContext().getPackageName());
                aboutVer.setText(getResources().getString(R.string.player_about_ver_txt,verTxt));

                aboutView.setVisibility(VISIBLE);
                // The width grows from 0 to the scaled about width over 500 ms. Each update writes
                // the animated value into the layout params, so the panel expands horizontally.
                ValueAnimator animator = ValueAnimator.ofInt(0,ScreenScaler.scale((int)getContext().getResources().getDimension(R.dimen.player_about_width)));
                animator.setDuration(500);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public final void onAnimationUpdate(ValueAnimator animation) {
                        ViewGroup.LayoutParams params = aboutView.getLayoutParams();
                        params.width = (Integer)animation.getAnimatedValue();
                        aboutView.setLayoutParams(params);
                    }
                });
                animator.addListener(new Animator.AnimatorListener() {
                    // The children stay INVISIBLE while the width grows and reappear on end or on
                    // cancel, so a cancelled expansion still shows them.
                    private void showAboutContent() {
                        aboutView.findViewById(R.id.player_about_qr_code).setVisibility(View.VISIBLE);
                        aboutView.findViewById(R.id.player_about_qq).setVisibility(View.VISIBLE);
                        aboutView.findViewById(R.id.player_about_ver).setVisibility(View.VISIBLE);
                        aboutView.findViewById(R.id.player_about_title).setVisibility(View.VISIBLE);
                        aboutView.findViewById(R.id.player_tv_logo).setVisibility(View.VISIBLE);
                    }
                    @Override
                    public void onAnimationStart(Animator animation) {
                        aboutView.findViewById(R.id.player_about_qr_code).setVisibility(View.INVISIBLE);
                        aboutView.findViewById(R.id.player_about_qq).setVisibility(View.INVISIBLE);
                        aboutView.findViewById(R.id.player_about_ver).setVisibility(View.INVISIBLE);
                        aboutView.findViewById(R.id.player_about_title).setVisibility(View.INVISIBLE);
                        aboutView.findViewById(R.id.player_tv_logo).setVisibility(View.INVISIBLE);
                    }
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        showAboutContent();
                    }
                    @Override
                    public void onAnimationCancel(Animator animation) {
                        showAboutContent();
                    }
                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                animator.start();
                // Focus moves to aboutView so that aboutKeyListener receives the following keys.
                aboutView.requestFocus();
                primaryListView.setVisibility(GONE);
                break;
            }
        }
    };

    private View.OnKeyListener primaryKeyListener = new View.OnKeyListener() {
        @Override
        public final boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only ACTION_DOWN is handled; other actions return false. Back pressed during an
            // animation is consumed with no effect.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (primaryListView.animating || secondaryListView.animating) {
                        return true;
                    }
                    // hide slides the primary list away; the whole view goes GONE when that slide
                    // ends.
                    hide();
                    return true;
                default:
                    break;
                }
            }
            return false;
        }
    };

    private View.OnKeyListener secondaryKeyListener = new View.OnKeyListener() {

        @Override
        public final boolean onKey(View v, int keyCode, KeyEvent event) {

            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (primaryListView.animating || secondaryListView.animating) {
                        return true;
                    }
                    // Back from a detail list slides it out, brings the primary list back at the
                    // clicked row and fades the indicator out.
                    secondaryListView.hide();
                    primaryListView.show();
                    primaryListView.setSelection(primaryPosition);
                    hideDetail();
                    showStatus = 1;
                    return true;
                default:
                    break;
                }
            }
            return false;
        }
    };

    private View.OnKeyListener aboutKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Returns true for every key event, so no key passes beyond the about panel while it
            // holds focus. Back collapses the panel at once, with no animation and no check for
            // running list animations.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    aboutView.setVisibility(GONE);
                    secondaryListView.hide();
                    primaryListView.show();
                    primaryListView.setSelection(primaryPosition);
                    hideDetail();
                    showStatus = 1;
                }
            }
            return true;
        }
    };

    /**
     * Attached by hide to the primary list or by showSecondary to the secondary list, whichever
     * performs the closing slide.
     */
    private AnimListView.Listener listListener = new AnimListView.Listener(){
        @Override
        public void onAnimEnd() {
            if(showing) {
                setVisibility(GONE);
                showing = false;
            }
        }
    };

    public PlayerSettingView(Context context) {
        super(context);
        init(context);
    }

    public PlayerSettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PlayerSettingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout must be inflated before the findViewById calls below, which would otherwise
        // return null.
        inflate(context, R.layout.player_setting_layout, this);
        indicatorListView = (ListView) findViewById(R.id.primary_indicator_listview);
        primaryListView = (AnimListView) findViewById(R.id.primary_listview);
        primaryListView.setOnKeyListener(primaryKeyListener);
        secondaryListView = (AnimListView) findViewById(R.id.secondary_listview);
        secondaryListView.setOnKeyListener(secondaryKeyListener);
        primaryListView.setOnItemClickListener(primaryItemClickListener);
        primaryListView.setAdapter(primaryAdapter);

        aboutView = findViewById(R.id.player_about_layout);
        aboutView.setOnKeyListener(aboutKeyListener);

        // Consumes Back in both directions when the root itself has key focus; other keys pass on.
        setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
        setVisibility(GONE);
    }

    /**
     * Inflates a fresh row on every call without reusing convertView, filling in icon and text by
     * position.
     */
    private BaseAdapter primaryAdapter = new BaseAdapter() {

        @Override
        public final int getCount() {
            return Options.primaryTexts.length;
        }

        @Override
        public final Object getItem(int position) {
            return position;
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            View view = inflater.inflate(R.layout.player_primary_item_layout, parent, false);
            ImageView iconImage = (ImageView)view.findViewById(R.id.iv_player_primary_item);
            TextView nameText = (TextView)view.findViewById(R.id.tv_player_primary_item);
            iconImage.setImageResource(Options.primaryIcons[position]);
            nameText.setText(Options.primaryTexts[position]);
            return view;
        }
    };

    /**
     * Setting the indicator adapter again on each call rebuilds its rows, so the highlight follows
     * the new primaryPosition.
     */
    private void showDetailList(BaseAdapter adapter,AdapterView.OnItemClickListener listener) {
        primaryListView.hide();
        // The indicator fades in from 0.1 to full opacity over 500 ms.
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.1f,1.0f);
        alphaAnimation.setDuration(500);

        indicatorListView.setAdapter(indicatorAdapter);
        indicatorListView.startAnimation(alphaAnimation);
        indicatorListView.setVisibility(VISIBLE);
        indicatorListView.setSelection(primaryPosition);

        secondaryListView.setAdapter(adapter);
        secondaryListView.setOnItemClickListener(listener);
        secondaryListView.show();
        // The about panel also passes through here, so it shares status 2 with the detail lists.
        showStatus = 2;
    }

    /**
     * Fades the indicator column out over 500 ms and sets it GONE only when the fade ends.
     */
    private void hideDetail() {
        AlphaAnimation hideAnimation = new AlphaAnimation(1.0f,0.0f);
        hideAnimation.setDuration(500);
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                indicatorListView.setVisibility(GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Drops any fade-in still running from showDetailList before the fade-out starts.
        indicatorListView.clearAnimation();
        indicatorListView.startAnimation(hideAnimation);
    }

    private BaseAdapter indicatorAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return Options.indicatorIcons.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = inflater.inflate(R.layout.player_primary_indicator_item_layout, parent, false);
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            // Each row is square, a quarter of the column height; a 400 px column gives 100 by 100
            // rows. If the column is not laid out yet, getHeight is 0.
            layoutParams.height = indicatorListView.getHeight() / 4;
            layoutParams.width = indicatorListView.getHeight() / 4;
            view.setLayoutParams(layoutParams);
            ImageView iconImage = (ImageView) view.findViewById(R.id.tv_player_primary_indicator);
            // Only the row of the clicked category gets the selected icon and the highlight color.
            // Rows are inflated fresh, so no background carries over from another row.
            if (position == primaryPosition) {
                iconImage.setImageResource(Options.indicatorSelectedIcons[position]);
                view.setBackgroundColor(getContext().getResources().getColor(R.color.player_indicator_item_selected_color));
            } else {
                iconImage.setImageResource(Options.indicatorIcons[position]);
            }

            return view;
        }
    };

    /**
     * Row count comes from ratioValues and the text from ratioTexts at the same position, so the
     * two arrays must keep equal length.
     */
    private BaseAdapter ratioAdapter = new BaseAdapter() {

        @Override
        public final int getCount() {
            return Options.ratioValues.length;
        }

        @Override
        public final Object getItem(int position) {
            return position;
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            View view =  inflater.inflate(R.layout.player_secondary_item_layout, parent, false);
            TextView nameText = (TextView)view.findViewById(R.id.tv_secondary_item);
            nameText.setText(Options.ratioTexts[position]);
            return view;
        }
    };

    private AdapterView.OnItemClickListener ratioClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            if (callback != null) {
                // Clicking row 2, 4:3, sends the value 5, not the position.
                callback.onAspectRatioSelected(Options.ratioValues[position]);
            }
        }
    };

    private AdapterView.OnItemClickListener decoderClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            if (callback != null) {
                callback.onDecoderSelected(Options.decoderValues[position]);
                // The toast shows only when a callback is set; its text is the prefix string
                // followed by the clicked decoder's text.
                Toast.makeText(getContext(), getResources().getString(R.string.player_already_change_to) + getResources().getString(Options.decoderTexts[position]), Toast.LENGTH_SHORT).show();
            }
        }
    };
    private BaseAdapter decoderAdapter = new BaseAdapter() {

        @Override
        public final int getCount() {
            // When the IjkMediaPlayer native library is not loaded, only the first decoder option is
            // listed.
            return IjkMediaPlayer.mIsLibLoaded ? Options.decoderValues.length : 1;
        }

        @Override
        public final Object getItem(int position) {
            return position;
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            View view =  inflater.inflate(R.layout.player_secondary_item_layout, parent, false);
            TextView nameText = (TextView)view.findViewById(R.id.tv_secondary_item);
            nameText.setText(Options.decoderTexts[position]);
            return view;
        }
    };

    /**
     * Arms listListener on the primary list, so the whole view goes GONE when its slide-out
     * finishes. showStatus drops to 0 at once.
     */
    public final void hide() {
        showing = true;
        primaryListView.setListener(listListener);
        primaryListView.hide();
        showStatus = 0;
    }

    /**
     * Dismisses the view from the detail level. With no rows in the secondary list, such as after
     * the about panel set a null adapter, everything goes GONE at once. Otherwise the secondary
     * list slides out, the indicator fades, and listListener hides the view when the slide ends.
     */
    public final void showSecondary() {
        showStatus = 0;
        if (secondaryListView.getCount() == 0) {
            indicatorListView.setVisibility(GONE);
            aboutView.setVisibility(GONE);
            setVisibility(GONE);
        } else {
            showing = true;
            secondaryListView.setListener(listListener);
            secondaryListView.hide();
            hideDetail();
        }
    }

    public int getShowStatus() {
        return showStatus;
    }

    /**
     * May be null; every use is null-checked, so clicks then only move between the lists.
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Returns the first index holding key. It returns 0 when key is absent or values is empty. For
     * example, key 2 in decoderValues {1, 3, 2} gives 2.
     */
    private static int indexOf(int key, int[] values) {
        int result = 0;
        for (int i = 0; i < values.length; i++) {
            if (values[i] == key) {
                result = i;
                break;
            }
        }
        return result;
    }

}
