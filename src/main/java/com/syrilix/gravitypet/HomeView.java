/*
 * Builds a scrolling home screen in code: a pet island card, import and draw buttons, summon and
 * recall buttons, and a collapsible experimental card with an AI settings row, two switches and
 * two sliders. Every user action is forwarded to the Listener passed at construction. bind pushes
 * stored settings into the controls while the binding flag suppresses the resulting callbacks.
 * bindSelectedPet swaps the island preview between a decoded skin bitmap and a drawn placeholder.
 * The sliders store offsets, so size is 24 plus progress dp and gravity is 25 plus progress
 * percent.
 */
package com.syrilix.gravitypet;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;

public final class HomeView extends ScrollView {
    /**
     * Callbacks for every control; each is invoked from a click, checked-change or seek listener
     * set up in the constructor.
     */
    public interface Listener {
        void onIsland();

        void onSummon();

        void onRecall();

        void onPetSelection();

        void onImport();

        void onDraw();

        void onAiSettings();

        void onMusicChanged(boolean enabled);

        void onGuardChanged(boolean enabled);

        /**
         * Receives a diameter of 24 to 104 dp, that is, slider progress plus 24.
         */
        void onSizeChanged(int diameterDp);

        /**
         * Receives 25 to 300 percent, that is, slider progress plus 25.
         */
        void onGravityChanged(int percent);
    }

    private static final int INK = 0xFF111111;
    private static final int BORDER = 0xFFBBBBBB;
    private static final int BLUE = 0xFF1778F2;
    private static final int GREEN = 0xFF68DE80;

    private final Listener listener;
    /**
     * Display density, cached once for dp(), which multiplies by it and rounds.
     */
    private final float density;
    private final TextView petName;
    private final ImageView petPreview;
    /**
     * Drawn placeholder; bindSelectedPet keeps exactly one of it and petPreview visible.
     */
    private final View defaultPreview;
    private final View summonButton;
    private final View recallButton;
    private final View experimentalChevron;
    private final LinearLayout experimentalBody;
    private final Switch musicSwitch;
    private final Switch guardSwitch;
    private final SeekBar sizeBar;
    private final SeekBar gravityBar;
    private final TextView sizeValue;
    private final TextView gravityValue;
    /**
     * True only inside bind, so programmatic setChecked and setProgress calls update the labels
     * without echoing back to the listener.
     */
    private boolean binding;

    public HomeView(Context context, Listener listener) {
        super(context);
        this.listener = listener;
        density = getResources().getDisplayMetrics().density;
        // Stretches the content to at least the viewport height when it is shorter.
        setFillViewport(true);
        setVerticalScrollBarEnabled(false);
        setBackgroundColor(0xFFFFFFFF);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(dp(9), dp(20), dp(9), dp(28));
        // A ScrollView holds a single direct child, so every section goes into this vertical root.
        addView(root, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout island = new FrameLayout(context);
        island.setBackground(card(22, BORDER));
        island.setElevation(dp(4));
        island.setContentDescription("选择桌宠并登岛");
        // Taps on the preview views inside the island are consumed by their own listeners and go
        // to onPetSelection instead.
        island.setOnClickListener(v -> listener.onIsland());
        root.addView(island, wide(dp(160)));

        defaultPreview = new BlobPreview(context);
        defaultPreview.setContentDescription("选择桌宠");
        defaultPreview.setOnClickListener(v -> listener.onPetSelection());
        FrameLayout.LayoutParams defaultParams =
                new FrameLayout.LayoutParams(dp(148), dp(102));
        // Both previews sit overlapping in the bottom-left corner, so their visibility alone
        // decides which one shows.
        defaultParams.gravity = Gravity.BOTTOM | Gravity.START;
        defaultParams.leftMargin = dp(15);
        defaultParams.bottomMargin = dp(9);
        island.addView(defaultPreview, defaultParams);

        petPreview = new ImageView(context);
        petPreview.setContentDescription("选择桌宠");
        petPreview.setOnClickListener(v -> listener.onPetSelection());
        petPreview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Hidden until bindSelectedPet decodes a bitmap.
        petPreview.setVisibility(GONE);
        FrameLayout.LayoutParams petParams =
                new FrameLayout.LayoutParams(dp(142), dp(105));
        petParams.gravity = Gravity.BOTTOM | Gravity.START;
        petParams.leftMargin = dp(16);
        petParams.bottomMargin = dp(8);
        island.addView(petPreview, petParams);

        petName = label("登岛", 31, true);
        petName.setGravity(Gravity.TOP | Gravity.END);
        FrameLayout.LayoutParams nameParams =
                new FrameLayout.LayoutParams(dp(175), dp(74));
        nameParams.gravity = Gravity.TOP | Gravity.END;
        nameParams.topMargin = dp(18);
        nameParams.rightMargin = dp(21);
        island.addView(petName, nameParams);

        LinearLayout makerRow = new LinearLayout(context);
        makerRow.setOrientation(LinearLayout.HORIZONTAL);
        makerRow.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams makerParams = wide(dp(62));
        makerParams.topMargin = dp(20);
        root.addView(makerRow, makerParams);

        View importButton = action(R.drawable.ic_source_import, "导入", listener::onImport);
        View drawButton = action(R.drawable.ic_source_palette, "绘制", listener::onDraw);
        // Both buttons have weight 1 and zero width, so they split the row equally, with a 12 dp
        // gap before the second.
        makerRow.addView(importButton, half(0));
        makerRow.addView(drawButton, half(dp(12)));

        LinearLayout actions = new LinearLayout(context);
        actions.setOrientation(LinearLayout.VERTICAL);
        actions.setPadding(dp(17), dp(17), dp(17), dp(17));
        actions.setBackground(card(22, BORDER));
        actions.setElevation(dp(3));
        LinearLayout.LayoutParams actionsParams = wide(dp(154));
        actionsParams.topMargin = dp(20);
        root.addView(actions, actionsParams);
        // Kept in fields so callers can reach them through the getters.
        summonButton = largeAction("召唤", listener::onSummon);
        recallButton = largeAction("回收", listener::onRecall);
        actions.addView(summonButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(54)));
        LinearLayout.LayoutParams recallParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(54));
        recallParams.topMargin = dp(12);
        actions.addView(recallButton, recallParams);

        LinearLayout experimental = new LinearLayout(context);
        experimental.setOrientation(LinearLayout.VERTICAL);
        experimental.setBackground(card(20, BORDER));
        experimental.setElevation(dp(3));
        // Height wraps content, so the card grows when the body is expanded.
        LinearLayout.LayoutParams experimentalParams = wide(
                ViewGroup.LayoutParams.WRAP_CONTENT);
        experimentalParams.topMargin = dp(20);
        root.addView(experimental, experimentalParams);

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(18), 0, dp(16), 0);
        TextView title = label("实验性功能", 21, true);
        header.addView(title, new LinearLayout.LayoutParams(0, dp(62), 1));
        ImageView chevron = new ImageView(context);
        chevron.setImageResource(R.drawable.ic_source_chevron_down);
        chevron.setPadding(dp(7), dp(7), dp(7), dp(7));
        chevron.setContentDescription("展开实验性功能");
        experimentalChevron = chevron;
        // The chevron has no click listener of its own; taps fall through to the header, which
        // toggles the body.
        header.addView(experimentalChevron, new LinearLayout.LayoutParams(dp(38), dp(62)));
        experimental.addView(header);

        experimentalBody = new LinearLayout(context);
        experimentalBody.setOrientation(LinearLayout.VERTICAL);
        experimentalBody.setPadding(dp(15), 0, dp(15), dp(15));
        // Starts collapsed; toggleExperimental flips it.
        experimentalBody.setVisibility(GONE);
        experimental.addView(experimentalBody, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        header.setOnClickListener(v -> toggleExperimental());

        // Each row helper appends to experimentalBody, so these calls set the on-screen order and
        // must run after experimentalBody is created.
        navigationRow("◇", "AI配置", listener::onAiSettings);
        musicSwitch = switchRow("♫", "音乐律动");
        guardSwitch = switchRow("▣", "防遮挡");
        sizeValue = valueLabel();
        // Max 80 gives the size range 24 to 104 dp; the gravity bar's max of 275 gives 25 to 300
        // percent.
        sizeBar = sliderRow("↗", "桌宠大小", sizeValue, 80);
        gravityValue = valueLabel();
        gravityBar = sliderRow("◴", "重力大小", gravityValue, 275);

        // Listeners are attached only after all controls exist; bind relies on the binding flag,
        // not on detaching them.
        musicSwitch.setOnCheckedChangeListener((b, on) -> {
            if (!binding) listener.onMusicChanged(on);
        });
        guardSwitch.setOnCheckedChangeListener((b, on) -> {
            if (!binding) listener.onGuardChanged(on);
        });
        // The label updates on every progress change, whether from the user or from code, while
        // the listener is skipped during bind.
        sizeBar.setOnSeekBarChangeListener(seekListener(value -> {
            int diameter = 24 + value;
            sizeValue.setText(diameter + " dp");
            if (!binding) listener.onSizeChanged(diameter);
        }));
        gravityBar.setOnSeekBarChangeListener(seekListener(value -> {
            int percent = 25 + value;
            gravityValue.setText(percent + "%");
            if (!binding) listener.onGravityChanged(percent);
        }));

        Space bottom = new Space(context);
        root.addView(bottom, new LinearLayout.LayoutParams(1, dp(18)));
    }

    public View getSummonButton() { return summonButton; }

    public View getRecallButton() { return recallButton; }

    /**
     * Pushes saved settings into the controls, clamping progress into each bar's range. For
     * example, gravityPercent 100 gives progress 75, while sizeDp 10 gives -14, which is clamped
     * to 0.
     */
    public void bind(boolean musicEnabled, boolean guardEnabled, int sizeDp, int gravityPercent) {
        binding = true;
        musicSwitch.setChecked(musicEnabled);
        guardSwitch.setChecked(guardEnabled);
        sizeBar.setProgress(Math.max(0, Math.min(80, sizeDp - 24)));
        gravityBar.setProgress(Math.max(0, Math.min(275, gravityPercent - 25)));
        // Set explicitly because onProgressChanged does not fire when setProgress leaves the value
        // unchanged, and the labels start empty.
        sizeValue.setText(sizeDp + " dp");
        gravityValue.setText(gravityPercent + "%");
        // Cleared after all setters, since setChecked and setProgress notify their listeners
        // synchronously; later changes reach the listener again.
        binding = false;
    }

    /**
     * Resolves the preview from a custom skin file first, then from a built-in resource when
     * sourceSkin is positive, and otherwise falls back to the placeholder. The title text is reset
     * to its fixed label on every call.
     */
    public void bindSelectedPet(int sourceSkin) {
        petName.setText("登岛");
        Bitmap bitmap = null;
        File custom = PetMakerActivity.skinFile(getContext(), sourceSkin);
        if (custom != null && custom.isFile()) {
            // decodeFile yields null for a file it cannot decode, which falls through to the
            // built-in lookup.
            bitmap = BitmapFactory.decodeFile(custom.getAbsolutePath());
        }
        if (bitmap == null && sourceSkin > 0) {
            int resource = PetMakerActivity.builtInSkinResource(sourceSkin);
            // A resource id of 0 is treated as no built-in skin.
            if (resource != 0) {
                bitmap = BitmapFactory.decodeResource(getResources(), resource);
            }
        }
        if (bitmap == null) {
            // Drops the previous image before hiding the view.
            petPreview.setImageDrawable(null);
            petPreview.setVisibility(GONE);
            defaultPreview.setVisibility(VISIBLE);
        } else {
            petPreview.setImageBitmap(bitmap);
            petPreview.setVisibility(VISIBLE);
            defaultPreview.setVisibility(GONE);
        }
    }

    private void toggleExperimental() {
        // Anything other than VISIBLE counts as closed. The chevron turns to 180 degrees when
        // opening and back to 0 when closing, over 180 ms.
        boolean wasClosed = experimentalBody.getVisibility() != VISIBLE;
        experimentalBody.setVisibility(wasClosed ? VISIBLE : GONE);
        experimentalChevron.animate()
                .rotation(wasClosed ? 180 : 0)
                .setDuration(180)
                .start();
    }

    /**
     * Adds a tappable row with an icon, a title and an arrow to the end of experimentalBody, and
     * returns that row.
     */
    private View navigationRow(String icon, String title, Runnable click) {
        LinearLayout row = baseRow();
        TextView iconView = label(icon, 23, false);
        iconView.setGravity(Gravity.CENTER);
        row.addView(iconView, new LinearLayout.LayoutParams(dp(34), dp(56)));
        TextView titleView = label(title, 18, true);
        row.addView(titleView, new LinearLayout.LayoutParams(0, dp(56), 1));
        TextView arrow = label("›", 29, false);
        arrow.setGravity(Gravity.CENTER);
        row.addView(arrow, new LinearLayout.LayoutParams(dp(34), dp(56)));
        row.setOnClickListener(v -> click.run());
        experimentalBody.addView(row);
        return row;
    }

    private Switch switchRow(String icon, String title) {
        LinearLayout row = baseRow();
        TextView iconView = label(icon, 22, false);
        iconView.setGravity(Gravity.CENTER);
        row.addView(iconView, new LinearLayout.LayoutParams(dp(34), dp(56)));
        TextView titleView = label(title, 18, true);
        row.addView(titleView, new LinearLayout.LayoutParams(0, dp(56), 1));
        Switch control = new Switch(getContext());
        control.setShowText(false);
        control.setButtonTintList(null);
        // ColorStateList takes the first matching state set, so the checked entry must come before
        // the empty default. The thumb is white when on and light grey when off; the track below
        // is green when on.
        control.setThumbTintList(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[0]},
                new int[]{0xFFFFFFFF, 0xFFF3F3F3}));
        control.setTrackTintList(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[0]},
                new int[]{GREEN, 0xFFC7C7C7}));
        row.addView(control, new LinearLayout.LayoutParams(dp(58), dp(56)));
        experimentalBody.addView(row);
        return control;
    }

    /**
     * The caller creates the value label so its seek listener can rewrite it; max sets the
     * progress range to 0..max.
     */
    private SeekBar sliderRow(String icon, String title, TextView value, int max) {
        LinearLayout itemLayout = new LinearLayout(getContext());
        itemLayout.setOrientation(LinearLayout.VERTICAL);
        itemLayout.setPadding(dp(8), dp(2), dp(8), dp(7));
        LinearLayout top = new LinearLayout(getContext());
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView iconView = label(icon, 21, false);
        iconView.setGravity(Gravity.CENTER);
        top.addView(iconView, new LinearLayout.LayoutParams(dp(34), dp(38)));
        TextView titleView = label(title, 18, true);
        top.addView(titleView, new LinearLayout.LayoutParams(0, dp(38), 1));
        top.addView(value, new LinearLayout.LayoutParams(dp(62), dp(38)));
        itemLayout.addView(top);
        SeekBar bar = new SeekBar(getContext());
        bar.setMax(max);
        bar.setProgressTintList(ColorStateList.valueOf(BLUE));
        bar.setThumbTintList(ColorStateList.valueOf(BLUE));
        itemLayout.addView(bar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(34)));
        experimentalBody.addView(itemLayout);
        return bar;
    }

    private LinearLayout baseRow() {
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(8), 0, dp(5), 0);
        return row;
    }

    /**
     * Local single-method callback that takes the raw progress value.
     */
    private interface IntConsumer { void accept(int value); }

    /**
     * Forwards every progress change regardless of fromUser, which is why the callbacks check
     * binding.
     */
    private SeekBar.OnSeekBarChangeListener seekListener(IntConsumer consumer) {
        return new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                consumer.accept(progress);
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { }
        };
    }

    private TextView valueLabel() {
        // Starts empty and is filled by bind or by the seek callbacks.
        TextView value = label("", 13, false);
        value.setTextColor(0xFF666666);
        value.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        return value;
    }

    /**
     * The whole card is the click target and carries the title as its content description. The
     * icon is 27 dp with 11 dp before the label.
     */
    private View action(int icon, String title, Runnable click) {
        LinearLayout view = new LinearLayout(getContext());
        view.setGravity(Gravity.CENTER);
        view.setOrientation(LinearLayout.HORIZONTAL);
        view.setBackground(card(18, BORDER));
        view.setElevation(dp(3));
        view.setContentDescription(title);
        view.setOnClickListener(v -> click.run());
        ImageView iconView = new ImageView(getContext());
        iconView.setImageResource(icon);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(27), dp(27));
        iconParams.rightMargin = dp(11);
        view.addView(iconView, iconParams);
        TextView label = label(title, 19, true);
        label.setGravity(Gravity.CENTER_VERTICAL);
        view.addView(label, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    /**
     * Text-only rounded button, used for summon and recall.
     */
    private View largeAction(String title, Runnable click) {
        TextView view = label(title, 24, true);
        view.setGravity(Gravity.CENTER);
        view.setBackground(card(17, BORDER));
        view.setOnClickListener(v -> click.run());
        return view;
    }

    /**
     * The size is in sp, as TextView.setTextSize(float) uses by default. Font padding is dropped
     * so the text sits tight in fixed-height rows.
     */
    private TextView label(String value, int size, boolean bold) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(INK);
        view.setIncludeFontPadding(false);
        if (bold) view.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        return view;
    }

    /**
     * White rounded card with a 1 dp border in the given colour; the radius is in dp.
     */
    private GradientDrawable card(int radiusDp, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(0xFFFFFFFF);
        drawable.setCornerRadius(dp(radiusDp));
        drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    /**
     * Fixed 350 dp width; the root centres it horizontally.
     */
    private LinearLayout.LayoutParams wide(int height) {
        return new LinearLayout.LayoutParams(dp(350), height);
    }

    private LinearLayout.LayoutParams half(int leftMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        params.leftMargin = leftMargin;
        return params;
    }

    /**
     * Rounds to the nearest pixel: at density 2.75, dp(9) = 24.75 → 25.
     */
    private int dp(int value) { return Math.round(value * density); }

    /**
     * Placeholder blob with two eyes, drawn from fractions of the view size so it scales with its
     * layout params.
     */
    private static final class BlobPreview extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        BlobPreview(Context context) { super(context); }

        @Override
        protected void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            // Four cubic segments trace a closed outline that starts and ends at (0.08w, 0.72h);
            // the path is rebuilt on every draw.
            Path shape = new Path();
            shape.moveTo(width * .08f, height * .72f);
            shape.cubicTo(width * .02f, height * .37f, width * .18f, height * .12f,
                    width * .43f, height * .20f);
            shape.cubicTo(width * .62f, height * .02f, width * .91f, height * .18f,
                    width * .88f, height * .52f);
            shape.cubicTo(width * .96f, height * .73f, width * .72f, height * .90f,
                    width * .48f, height * .84f);
            shape.cubicTo(width * .31f, height * .94f, width * .13f, height * .88f,
                    width * .08f, height * .72f);
            paint.setColor(0xFFF7F7F7);
            canvas.drawPath(shape, paint);
            paint.setColor(INK);
            // The eye radius is 4 dp, left unrounded.
            canvas.drawCircle(width * .38f, height * .54f, dpStatic(getContext(), 4), paint);
            canvas.drawCircle(width * .59f, height * .52f, dpStatic(getContext(), 4), paint);
        }

        /**
         * A static nested class has no access to the outer density field, so it reads the density
         * from the context.
         */
        private static float dpStatic(Context context, int value) {
            return value * context.getResources().getDisplayMetrics().density;
        }
    }
}
