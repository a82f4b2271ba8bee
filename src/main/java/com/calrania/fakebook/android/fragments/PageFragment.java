/*
 * Shows one song page from the song database: title, style line, composer, chord text, lyrics, a
 * background image and an annotation layer, all styled from shared preferences. onCreate opens a
 * single-song cursor for the id in the arguments. onCreateView builds and styles the views, then
 * waits for the first layout to size fonts and tab stops from the chords view's width, and only
 * then calls display to fill everything in. The chords, lyrics, image and annotation views are
 * moved and scaled together, with the chords view as the reference whose scale, translation and
 * pivot the others copy. Gesture callers use scale, scaleText and translate, then
 * endScaleTranslate writes the resulting view scale, position and font scale back to the song row
 * for display to reapply.
 */
package com.calrania.fakebook.android.fragments;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.res.ResourcesCompat;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.ScaleXSpan;
import android.text.style.TabStopSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calrania.fakebook.android.ChordView;
import com.calrania.fakebook.android.PaintView;
import com.calrania.fakebook.android.R;
import com.calrania.fakebook.android.Settings;
import com.calrania.fakebook.android.Transposer;
import com.calrania.fakebook.android.database.Database;
import com.calrania.fakebook.android.utils.SimpleFile;

import java.io.OutputStream;

import static android.util.TypedValue.COMPLEX_UNIT_PX;

public class PageFragment extends Fragment {
    /**
     * Argument key under which the song id is passed; a missing argument bundle gives id 0.
     */
    public static final String SONG_ID = "song_id";
    private TextView mStyle;
    private TextView mTitle;
    private TextView mComposer;
    private ChordView mChords;
    private ChordView mLyrics;
    private ImageView mImage;
    private PaintView mAnnotation;
    private ScrollView mScrollView;
    private View mView;
    /**
     * Song id from the arguments, used to open mCursor.
     */
    private long mSongId = 0;
    private Database mDatabase;
    private Cursor mCursor;
    /**
     * Read by the scroll view's touch listener; false makes it consume every touch so the user
     * cannot scroll by hand.
     */
    private boolean mScrollingEnabled = true;
    private boolean mEnableTranspose = false;
    /**
     * Offset from the global_key preference, added to the song's own transpose in display.
     */
    private int mGlobalTranspose = 0;
    /**
     * Distance in pixels between tab stops, computed in the first layout pass; it stays 0 until
     * then, so setTabs places every stop at 0 before layout.
     */
    private float mTabSize = 0.0f;
    /**
     * Number of tab stops per chord line and the number of equal shares the line width is split
     * into for bars; 4 unless the first layout finds a landscape chords view wider than 500 dp.
     */
    private int mTabs = 4;
    /**
     * Cumulative text scale on top of the layout-derived sizes; scaleText keeps it strictly
     * between 0.5 and 2, and endScaleTranslate stores it.
     */
    private float mFontScale = 1.0f;
    /**
     * Reused by scale to hold the inverse of the chords view's matrix, so no matrix is allocated
     * per gesture step.
     */
    private final Matrix mInverseMatrix = new Matrix();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the id falls back to 0; the cursor is opened for that id either way
        // and stays open until onDestroy.
        mSongId = (getArguments() != null) ? getArguments().getLong(SONG_ID) : 0;
        mDatabase = Database.getInstance(getActivity());
        mCursor = mDatabase.getSingleSongCursor(mSongId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflated without attaching, since the fragment manager attaches the returned view to the
        // container itself.
        mView = inflater.inflate(R.layout.page, container, false);

        mStyle = mView.findViewById(R.id.style);
        mTitle = mView.findViewById(R.id.title);
        mComposer = mView.findViewById(R.id.composer);
        mChords = mView.findViewById(R.id.chords);
        mLyrics = mView.findViewById(R.id.lyrics);
        mImage = mView.findViewById(R.id.image);
        mAnnotation = mView.findViewById(R.id.annotation);
        mScrollView = mView.findViewById(R.id.scroll_view);

        final FragmentActivity activity = getActivity();

        /* Load preferences */
        final SharedPreferences sharedPreferences = Settings.getSharedPreferences(activity);
        // Key offset, landscape bars and text size are stored as strings and parsed here, so those
        // preferences must hold numbers.
        mEnableTranspose = sharedPreferences.getBoolean("enable_transpose", true);
        mGlobalTranspose = Integer.valueOf(sharedPreferences.getString("global_key", "0"));
        final boolean invert_screen = sharedPreferences.getBoolean("invert_screen", false);
        final boolean invert_images = sharedPreferences.getBoolean("invert_images", true);
        final boolean contrast_lyrics = sharedPreferences.getBoolean("contrast_lyrics", false);
        // Foreground is white on black when the screen is inverted and black on white otherwise;
        // only the lyrics may take the fixed contrast color instead.
        final int color = invert_screen ? Color.WHITE : Color.BLACK;
        final int lyrics_color = contrast_lyrics ? 0xff2196f3 : color;
        final int background = invert_screen ? Color.BLACK : Color.WHITE;
        final int landscape_bars = Integer.valueOf(sharedPreferences.getString("landscape_bars", "4"));
        final float text_size = Float.valueOf(sharedPreferences.getString("text_size", "1"));

        /* Image */
        if (invert_screen && invert_images) {
            // This color matrix maps each color channel c to 255 - c and leaves alpha unchanged,
            // so the image appears as a negative; it is used only when both the screen and image
            // inversion preferences are on.
            mImage.setColorFilter(new ColorMatrixColorFilter(
                new float[] {
                    -1.0f,  0.0f,  0.0f,  0.0f,  255.0f,
                     0.0f, -1.0f,  0.0f,  0.0f,  255.0f,
                     0.0f,  0.0f, -1.0f,  0.0f,  255.0f,
                     0.0f,  0.0f,  0.0f,  1.0f,    0.0f
                }
            ));
        } else {
            // Any other combination shows the image with its own colors.
            mImage.setColorFilter(null);
        }

        /* Font adjustments */
        final String font_name = sharedPreferences.getString("font", "fakechrd_narrow");
        // Chord and lyrics fonts come in pairs chosen by the font preference; the bold choices
        // change only the style passed with both typefaces, and an unknown name falls back to the
        // narrow pair.
        Typeface chord_font = null;
        Typeface lyrics_font = null;
        int style = Typeface.NORMAL;
        // Extra horizontal stretch for lyrics, multiplied into their text scale after layout: the
        // two plain fakechrd choices drop it to 1.0 and every other choice keeps 1.2, so with
        // text_size 1 lyrics get 0.85 * 1.2 = 1.02.
        float lyrics_scale = 1.2f;

        if (font_name.equals("fakechrd")) {
            chord_font = ResourcesCompat.getFont(activity, R.font.fakechrd);
            lyrics_font = ResourcesCompat.getFont(activity, R.font.faketitl);
            lyrics_scale = 1.0f;
        }
        else if (font_name.equals("fakechrd_ink")) {
            chord_font = ResourcesCompat.getFont(activity, R.font.fakechrd_ink);
            lyrics_font = ResourcesCompat.getFont(activity, R.font.faketitl);
            lyrics_scale = 1.0f;
        }
        else if (font_name.equals("fakechrd_sans")) {
            chord_font = ResourcesCompat.getFont(activity, R.font.fakechrd_sans);
            lyrics_font = ResourcesCompat.getFont(activity, R.font.faketitl_sans);
        }
        else if (font_name.equals("fakechrd_sans_bold")) {
            chord_font = ResourcesCompat.getFont(activity, R.font.fakechrd_sans);
            lyrics_font = ResourcesCompat.getFont(activity, R.font.faketitl_sans);
            style = Typeface.BOLD;
        }
        else if (font_name.equals("fakechrd_narrow")) {
            chord_font = ResourcesCompat.getFont(activity, R.font.fakechrd_narrow);
            lyrics_font = ResourcesCompat.getFont(activity, R.font.faketitl_narrow);
        }
        else if (font_name.equals("fakechrd_narrow_bold")) {
            chord_font = ResourcesCompat.getFont(activity, R.font.fakechrd_narrow);
            lyrics_font = ResourcesCompat.getFont(activity, R.font.faketitl_narrow);
            style = Typeface.BOLD;
        }
        else { /* default */
            chord_font = ResourcesCompat.getFont(activity, R.font.fakechrd_narrow);
            lyrics_font = ResourcesCompat.getFont(activity, R.font.faketitl_narrow);
        }

        mStyle.setTypeface(lyrics_font, style);
        mStyle.setTextColor(color);
        mTitle.setTypeface(lyrics_font, style);
        mTitle.setTextColor(color);
        mComposer.setTypeface(lyrics_font, style);
        mComposer.setTextColor(color);
        mChords.setTypeface(chord_font, style);
        mChords.setTextColor(color);
        // Chords suppress suggestions while lyrics do not; both are multi-line plain text.
        mChords.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_CLASS_TEXT);
        mLyrics.setTypeface(lyrics_font, style);
        mLyrics.setTextColor(lyrics_color);
        mLyrics.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_CLASS_TEXT);
        mScrollView.setBackgroundColor(background);

        // Copied into a final local so the layout listener below can read it.
        final float text_scale = lyrics_scale;

        /* Wait for layout then make final scale adjustments */
        mView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Density and orientation are read when the listener is created, not when it fires.
            final float density = getResources().getDisplayMetrics().density;
            final int orientation = getResources().getConfiguration().orientation;

            @Override
            public void onGlobalLayout() {
                // Removing the listener first means the sizing below runs at most once, even
                // though its setTextSize calls cause further layout passes.
                mView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Width is converted from pixels to dp; a width of 0 means the view was not
                // measured yet, and nothing is sized.
                final int chordsWidth = (int) (mChords.getWidth() / density);
                if (0 < chordsWidth) {
                    // Only landscape with a chords view wider than 500 dp uses the landscape_bars
                    // preference; every other case uses 4 bars per line.
                    mTabs = (Configuration.ORIENTATION_LANDSCAPE == orientation) && (chordsWidth > 500) ? landscape_bars : 4;
                    // Base font size in sp, two size units per bar of line width: 400 dp wide,
                    // portrait, text_size 1 gives 400 / (4 * 2) = 50, so title 25, style and
                    // composer 16.5, lyrics 27.5.
                    final float text_relative_fontsize = ((text_size * chordsWidth) / (mTabs * 2.0f));
                    mStyle.setTextSize(text_relative_fontsize * 0.33f);
                    mTitle.setTextSize(text_relative_fontsize * 0.5f);
                    mComposer.setTextSize(text_relative_fontsize * 0.33f);
                    mChords.setTextSize(text_relative_fontsize);
                    mLyrics.setTextSize(text_relative_fontsize * 0.55f);
                    // Text sizes below 1 are squeezed to 75 percent width and others to 85
                    // percent; lyrics multiply this by their font-dependent stretch.
                    mChords.setTextScaleX((text_size < 1.0f) ? 0.75f : 0.85f);
                    mLyrics.setTextScaleX((text_size < 1.0f) ? 0.75f * text_scale : 0.85f * text_scale);
                    // Tab spacing in pixels is the width minus a margin tied to the font size,
                    // split into mTabs stops: 400 dp, size 50, density 2 and 4 tabs give (400 -
                    // 11.1) * 2 / 4, about 194.4 px.
                    mTabSize = ((chordsWidth - (text_relative_fontsize / 4.5f)) * density) / mTabs;

                    // Content is first filled in only here, after sizes and tab spacing exist,
                    // because tab stops and bar narrowing depend on them.
                    display(); /* final display including tabs and stuff */
                }
            }
        });

        /* Block touch scrolling while scrolling is disabled */
        mScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the touch so the scroll view never sees it while
                // scrolling is disabled; false passes it on.
                return !mScrollingEnabled;
            }
        });

        return mView;
    }

    /**
     * Whenever this fragment gets into view, scroll to the top.
     * @param isVisibleToUser - whether it's visible or not.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Only becoming visible triggers the scroll; scrollToTop ignores calls made before the
        // views exist.
        if (isVisibleToUser) {
            scrollToTop();
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Releases the cursor and database opened in onCreate.
        mCursor.close();
        mDatabase.close();
    }

    public void scrollToTop() {
        // The null check skips calls made before onCreateView; the scroll is posted with a 125 ms
        // delay so it runs later on the view's thread.
        if (null != mScrollView) mScrollView.postDelayed(new Runnable() {
            public void run() {
                mScrollView.smoothScrollTo(0, 0);
            }
        }, 125);
    }

    public void scrollUp() {
        // Posted to the scroll view's queue and smoothly moves 100 pixels up.
        if (null != mScrollView) mScrollView.post(new Runnable() {
            public void run() {
                mScrollView.smoothScrollBy(0, -100);
            }
        });
    }

    public void scrollDown() {
        // Same as scrollUp with a positive offset, moving 100 pixels down.
        if (null != mScrollView) mScrollView.post(new Runnable() {
            public void run() {
                mScrollView.smoothScrollBy(0, 100);
            }
        });
    }

    /**
     * Reads every field of the current cursor row and shows it with transposition allowed; the
     * overload also accepts values from elsewhere, and transposed false shows them unshifted.
     */
    public void display() {
        /* display current song content */
        display(
            getSongTitle(),
            getComposerLastName(),
            getComposerFirstName(),
            getStyle(),
            getKey(),
            getChords(),
            getLyrics(),
            getBlob(),
            getAnnotation(),
            getTempo(),
            getViewScale(),
            getViewPosX(),
            getViewPosY(),
            getFontScale(),
            true
        );
    }

    public void display(
        final String name,
        final String composer_last_name,
        final String composer_first_name,
        final String style,
        final String key,
        final String chords,
        final String lyrics,
        final Bitmap blob,
        final Bitmap annotation,
        final int tempo,
        final Float scale,
        final Float posX,
        final Float posY,
        final Float fontScale,
        final boolean transposed)
    {
        // Transposition applies only when the caller asks for it and the preference allows it. The
        // song's own offset decides whether the transposed label appears, while its sum with the
        // global offset shifts chords and key: song 2 and global 3 shift by 5 with the label, song
        // 0 and global 3 shift by 3 without it.
        final int transpose = (transposed && mEnableTranspose) ? getTranspose() : 0;
        final int new_transpose = (transposed && mEnableTranspose) ? mGlobalTranspose + transpose : 0;

        if (name != null) {
            // The title is underlined over its full length; a null title clears the view.
            SpannableString content = new SpannableString(name);
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            mTitle.setText(content);
        } else {
            mTitle.setText("");
        }

        // The style line is built by appending in order: the style in parentheses, the transposed
        // label, the shifted key, then the tempo only if positive.
        if (style != null) mStyle.setText("(" + style + ")"); else mStyle.setText("");

        if (transpose != 0)
            mStyle.append(" " + getResources().getString(R.string.display_transposed));

        if (!TextUtils.isEmpty(key))
            mStyle.append(" " + Transposer.key(key, new_transpose));

        if (tempo > 0)
            mStyle.append("  " + tempo + " BPM");

        // A composer line appears if either name is present; a missing part becomes an empty
        // string, so a last name alone gives "-  Last" with two spaces.
        if (composer_first_name != null || composer_last_name != null)
            mComposer.setText("- " +
                (composer_first_name != null ? composer_first_name : "") +
                " " +
                (composer_last_name != null ? composer_last_name : ""));
        else
            mComposer.setText("");

        // For example "C7", a TAB and "|G" become "C7 ", TAB, "|", a zero width space, "G" and a
        // newline.
        if (!TextUtils.isEmpty(chords)) {
            // Remove nonbreakable spaces before a TAB.
            // Add a space between text and a following TAB.
            // Add a zero width space after each bar and after ']'.
            // Add a newline if the string doesn't end with one.
            // Remove <CR> characters.
            String final_chords = chords.replaceAll("\\u00a0+\\t", "\t")
                                        .replaceAll("(\\S)\\t", "$1 \t")
                                        .replaceAll("\\|\u200B*", "|\u200B")
                                        .replaceAll("]\u200B*", "]\u200B")
                                        .replaceAll("([^\\n])\\z", "$1\n")
                                        .replace("\r", "");
            // Transposition runs on the cleaned text, and a zero shift leaves it unchanged.
            final_chords =
                (0 != new_transpose) ? Transposer.transpose(final_chords, key, new_transpose) :
                                       final_chords;
            // formatChords adds tab stops, greys parenthesised chords and narrows overfull bars,
            // measuring with the chords view's paint at its current text size.
            mChords.setText(formatChords(final_chords));
            // Extra line spacing equal to the chord text size, plus the same top padding, offsets
            // each lyrics line by one chord line; the chords view gets the mirror spacing below.
            mLyrics.setLineSpacing(mChords.getTextSize(), 1.0f);
            mLyrics.setPadding(0, (int) mChords.getTextSize(), 0, 0);
        } else {
            // With no chords, an editable view still keeps tab stops and the offset for the
            // lyrics, while a read-only view drops the offset so lyrics start at the top.
            if (mChords.getEditable()) {
                mChords.setText(setTabs(new SpannableStringBuilder("")));
                mLyrics.setLineSpacing(mChords.getTextSize(), 1.0f);
                mLyrics.setPadding(0, (int) mChords.getTextSize(), 0, 0);
            } else {
                mChords.setText("");
                mLyrics.setLineSpacing(0.0f, 1.0f);
                mLyrics.setPadding(0, 0, 0, 0);
            }
        }

        // Lyrics get the same tab stops as chords, and the chords view gets extra spacing equal to
        // the lyrics text size, so the two sets of lines interleave.
        if (!TextUtils.isEmpty(lyrics)) {
            mLyrics.setText(setTabs(new SpannableStringBuilder(lyrics)));
            mChords.setLineSpacing(mLyrics.getTextSize(), 1.0f);
        } else {
            if (mLyrics.getEditable()) {
                mLyrics.setText(setTabs(new SpannableStringBuilder("")));
                mChords.setLineSpacing(mLyrics.getTextSize(), 1.0f);
            } else {
                mLyrics.setText("");
                mChords.setLineSpacing(0.0f, 1.0f);
            }
        }

        // A null image or annotation keeps whatever bitmap the view already shows.
        if (blob != null) {
            mImage.setImageBitmap(blob);
        }

        if (annotation != null) {
            mAnnotation.setImageBitmap(annotation);
        }

        // The stored position is applied only when present and not both zero; X is stored as a
        // fraction of the chords view width and turned back into pixels here, while Y is in
        // pixels. For example posX 0.1 on a 1000 px view moves 100 px.
        if (posX != null && posY != null && (0 != posX || 0 != posY)) {
            final float adjusted_x = mChords.getWidth() * posX;
            mChords.setTranslationX(adjusted_x);
            mChords.setTranslationY(posY);
            mLyrics.setTranslationX(adjusted_x);
            mLyrics.setTranslationY(posY);
            mImage.setTranslationX(adjusted_x);
            mImage.setTranslationY(posY);
            mAnnotation.setTranslationX(adjusted_x);
            mAnnotation.setTranslationY(posY);
        }

        // A stored scale other than 1 is applied around the top left corner, the pivot that scale
        // later checks before recomputing translation.
        if (scale != null && 1 != scale) {
            mChords.setPivotX(0);
            mChords.setPivotY(0);
            mChords.setScaleX(scale);
            mChords.setScaleY(scale);
            mLyrics.setPivotX(0);
            mLyrics.setPivotY(0);
            mLyrics.setScaleX(scale);
            mLyrics.setScaleY(scale);
            mImage.setPivotX(0);
            mImage.setPivotY(0);
            mImage.setScaleX(scale);
            mImage.setScaleY(scale);
            mAnnotation.setPivotX(0);
            mAnnotation.setPivotY(0);
            mAnnotation.setScaleX(scale);
            mAnnotation.setScaleY(scale);
        }

        // The stored font scale multiplies the current pixel sizes, so it depends on the layout
        // listener having set the base sizes; spacing and padding then follow the new sizes by the
        // same rules as above.
        if (fontScale != null) {
            mFontScale = fontScale;
            // COMPLEX_UNIT_PX is needed because getTextSize returns pixels.
            mChords.setTextSize(COMPLEX_UNIT_PX, mChords.getTextSize() * mFontScale);
            mLyrics.setTextSize(COMPLEX_UNIT_PX, mLyrics.getTextSize() * mFontScale);
            if (mChords.length() > 0 || mChords.getEditable()) {
                mLyrics.setLineSpacing(mChords.getTextSize(), 1.0f);
                mLyrics.setPadding(0, (int) mChords.getTextSize(), 0, 0);
            } else {
                mLyrics.setLineSpacing(0.0f, 1.0f);
                mLyrics.setPadding(0, 0, 0, 0);
            }
            if (mLyrics.length() > 0 || mLyrics.getEditable())
                mChords.setLineSpacing(mLyrics.getTextSize(), 1.0f);
            else
                mChords.setLineSpacing(0.0f, 1.0f);
        }
    }

    private SpannableStringBuilder formatChords(final String chords) {
        // Tab stops first, then grey parentheses, then bar narrowing; each step adds spans to the
        // same builder and returns it.
        return adjustBarWidth(formatAlternateChords(setTabs(new SpannableStringBuilder(chords))));
    }

    /**
     * Each '(' through the next ')' is shown grey at 66 percent size, closing parenthesis
     * included. For "C (G7) F", start 2 and pos 5 give a span from 2 to 6, then the search resumes
     * at 6 and ends. The scan stops at the first ')' with no '(' before it, so in ") (A)" nothing
     * is greyed.
     */
    private SpannableStringBuilder formatAlternateChords(SpannableStringBuilder text) {
        int start = 0;
        final String source = text.toString();
        int pos = 0;

        while (pos < source.length())
        {
            start = source.indexOf('(', pos);
            pos = source.indexOf(')', pos);
            if (-1 == start || -1 == pos || start > pos)
            {
                pos = source.length();
                continue;
            }

            ForegroundColorSpan fcsGray = new ForegroundColorSpan(Color.GRAY);
            text.setSpan(fcsGray, start, pos + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            RelativeSizeSpan rs = new RelativeSizeSpan(0.66f);
            text.setSpan(rs, start, pos + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ++pos;
        }

        return text;
    }

    /**
     * Adds mTabs stops at 1, 2, up to mTabs times mTabSize across the whole text; 194.4 px and 4
     * tabs give 194, 388, 583 and 777 after int truncation.
     */
    private SpannableStringBuilder setTabs(SpannableStringBuilder text) {
        for (int i = 1; i <= mTabs; i++)
            text.setSpan(new TabStopSpan.Standard((int) (mTabSize * i)), 0, text.length(), 0);

        return text;
    }

    /**
     * Walks chord text bar by bar and narrows any bar wider than its share of the chords view. A
     * bar runs from the cursor through the next TAB, plus one directly following '|', '\' or ']';
     * lines with no TAB before their newline are skipped whole.
     */
    private SpannableStringBuilder adjustBarWidth(SpannableStringBuilder text) {
        int lastSpanAt = -1;
        int endlSpanAt = -1;
        final String source = text.toString();
        final TextPaint chordsPaint = mChords.getPaint();

        int sourceCursor = 0;
        while (sourceCursor < source.length()) {
            // The next TAB and newline are searched again only once the cursor has passed the
            // previous hit.
            if (lastSpanAt < sourceCursor) {
                lastSpanAt = source.indexOf('\t', sourceCursor);
            }
            if (endlSpanAt < sourceCursor) {
                endlSpanAt = source.indexOf('\n', sourceCursor);
            }
            // No TAB left means no more bars, so the loop ends.
            if (-1 == lastSpanAt) {
                sourceCursor = source.length();
                continue;
            } else if (-1 != endlSpanAt) {
                // A newline before the next TAB ends the line first; the cursor jumps past it so
                // the next bar starts at the line start instead of spanning two lines.
                if (endlSpanAt < lastSpanAt) {
                    sourceCursor = endlSpanAt + 1;
                    continue;
                }
            }
            /* a bar ends after its TAB, including a following bar sign */
            int barEnd = lastSpanAt + 1;
            if (barEnd < source.length() && (
                                      ('|' == source.charAt(barEnd)) ||
                                     ('\\' == source.charAt(barEnd)) ||
                                      (']' == source.charAt(barEnd)) ) ) {
                ++barEnd;
            }

            // Each bar may use a 1 / mTabs share of the view width in pixels: 800 px and 4 tabs
            // allow 200 px, and a bar measuring 250 px gets a horizontal scale of 0.8.
            final float maxWidth = (float) mChords.getWidth() / (float) mTabs;
            final float curWidth = chordsPaint.measureText(text, sourceCursor, barEnd);
            if (maxWidth < curWidth) {
                // The span reaches one character past the bar, covering the character after it,
                // such as the zero width space added after a bar sign.
                text.setSpan(new ScaleXSpan(maxWidth / curWidth),
                    sourceCursor, barEnd + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // The next bar is measured from the end of this one.
            sourceCursor = barEnd;
        }

        return text;
    }

    /**
     * Pinch zoom of the four views around the gesture focus point. The square root softens the
     * gesture and the result is clamped to 0.5 to 3: from scale 1, a factor of 1.21 gives 1.1, and
     * a factor of 16 would give 4 and is held at 3.
     */
    public void scale(final float scaleFactor, final float focusX, final float focusY) {
        /* adjust scale */
        final float new_scale = Math.max(0.5f,
                Math.min(mChords.getScaleX() * ((float) Math.sqrt(scaleFactor)), 3.0f));

        /* keep untranslated focus point */
        final float old_pivot_x = mChords.getPivotX();
        // The old pivot is read before it is replaced, since it tells whether the views still use
        // the top left pivot set by display and resetScaleTranslate.
        final float old_pivot_y = mChords.getPivotY();

        /* scale around touch point */
        mChords.setPivotX(focusX);
        mChords.setPivotY(focusY);
        mChords.setScaleX(new_scale);
        mChords.setScaleY(new_scale);
        mLyrics.setPivotX(focusX);
        mLyrics.setPivotY(focusY);
        mLyrics.setScaleX(new_scale);
        mLyrics.setScaleY(new_scale);
        mImage.setPivotX(focusX);
        mImage.setPivotY(focusY);
        mImage.setScaleX(new_scale);
        mImage.setScaleY(new_scale);
        mAnnotation.setPivotX(focusX);
        mAnnotation.setPivotY(focusY);
        mAnnotation.setScaleX(new_scale);
        mAnnotation.setScaleY(new_scale);

        /* Adjust translation only if the pivot point is the default (top left corner) */
        if (0 == old_pivot_x && 0 == old_pivot_y) {
            /* keep untranslated focus point */
            float point[] = {mChords.getTranslationX(), mChords.getTranslationY()};
            // The current translation is mapped through the inverse of the chords view's matrix,
            // which already holds the new pivot and scale, and the result becomes the translation
            // of all four views; this happens only on a call where the previous pivot was the top
            // left corner.
            mChords.getMatrix().invert(mInverseMatrix);
            mInverseMatrix.mapPoints(point, point);
            mChords.setTranslationX(point[0]);
            mChords.setTranslationY(point[1]);
            mLyrics.setTranslationX(point[0]);
            mLyrics.setTranslationY(point[1]);
            mImage.setTranslationX(point[0]);
            mImage.setTranslationY(point[1]);
            mAnnotation.setTranslationX(point[0]);
            mAnnotation.setTranslationY(point[1]);
        }
    }

    public void scaleText(final float text_scale) {
        // The change is applied only if the cumulative factor stays strictly between 0.5 and 2; at
        // 1.8, a step of 1.2 would reach 2.16 and is ignored entirely.
        if ( ( 0.5 < (text_scale * mFontScale) ) && ( (text_scale * mFontScale) < 2.0 ) ) {
            mFontScale *= text_scale;
            // Sizes are scaled in pixels by the step alone, since they already carry the earlier
            // factors.
            mChords.setTextSize(COMPLEX_UNIT_PX, mChords.getTextSize() * text_scale);
            mLyrics.setTextSize(COMPLEX_UNIT_PX, mLyrics.getTextSize() * text_scale);
            // Spacing and padding are redone by the same rules as display so lyrics and chords
            // stay interleaved at the new sizes.
            if (mChords.length() > 0 || mChords.getEditable()) {
                mLyrics.setLineSpacing(mChords.getTextSize(), 1.0f);
                mLyrics.setPadding(0, (int) mChords.getTextSize(), 0, 0);
            } else {
                mLyrics.setLineSpacing(0.0f, 1.0f);
                mLyrics.setPadding(0, 0, 0, 0);
            }
            if (mLyrics.length() > 0 || mLyrics.getEditable())
                mChords.setLineSpacing(mLyrics.getTextSize(), 1.0f);
            else
                mChords.setLineSpacing(0.0f, 1.0f);
            // Formatting from the plain string drops the old spans and rebuilds them, so bar
            // narrowing is measured at the new text size.
            mChords.setText(formatChords(mChords.getText().toString())); /* redraw tab lines */
        }
    }

    /**
     * Moves all four views by the same delta, taking the chords view's current translation as the
     * base.
     */
    public void translate(float x, float y) {
        final float translationX = mChords.getTranslationX() + x;
        final float translationY = mChords.getTranslationY() + y;
        mChords.setTranslationX(translationX);
        mChords.setTranslationY(translationY);
        mLyrics.setTranslationX(translationX);
        mLyrics.setTranslationY(translationY);
        mImage.setTranslationX(translationX);
        mImage.setTranslationY(translationY);
        mAnnotation.setTranslationX(translationX);
        mAnnotation.setTranslationY(translationY);
    }

    public void endScaleTranslate() {
        // Maps the chords view's local origin through its matrix to find where its top left corner
        // now sits relative to its layout position; X is stored as a fraction of the view width,
        // which display multiplies back.
        float p[] = {0, 0};
        mChords.getMatrix().mapPoints(p, p);
        float posX = p[0] / mChords.getWidth();
        float posY = p[1];

        // Only the scale, position and font scale arguments carry values; all others are passed as
        // null.
        mDatabase.updateSong(mCursor,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
            mChords.getScaleX(),
            posX,
            posY,
            mFontScale,
            null,
            null,
            null);
    }

    public void resetScaleTranslate() {
        // Returns all four views to the top left pivot, scale 1 and no translation; the font scale
        // is left unchanged.
        mChords.setPivotX(0);
        mChords.setPivotY(0);
        mChords.setScaleX(1);
        mChords.setScaleY(1);
        mChords.setTranslationX(0);
        mChords.setTranslationY(0);
        mLyrics.setPivotX(0);
        mLyrics.setPivotY(0);
        mLyrics.setScaleX(1);
        mLyrics.setScaleY(1);
        mLyrics.setTranslationX(0);
        mLyrics.setTranslationY(0);
        mImage.setPivotX(0);
        mImage.setPivotY(0);
        mImage.setScaleX(1);
        mImage.setScaleY(1);
        mImage.setTranslationX(0);
        mImage.setTranslationY(0);
        mAnnotation.setPivotX(0);
        mAnnotation.setPivotY(0);
        mAnnotation.setScaleX(1);
        mAnnotation.setScaleY(1);
        mAnnotation.setTranslationX(0);
        mAnnotation.setTranslationY(0);
    }

    public void resetFontScale() {
        // Scaling by the reciprocal returns the text to the layout sizes, e.g. a step of about
        // 0.667 from 1.5; mFontScale is then set to exactly 1 to drop float rounding.
        scaleText(1.0f / mFontScale);
        mFontScale = 1.0f;
        mChords.setText(formatChords(mChords.getText().toString())); /* redraw tab lines */
    }

    public ChordView getChordsView() {
        return mChords;
    }
    public ChordView getLyricsView() {
        return mLyrics;
    }
    public PaintView getAnnotationView() {
        return mAnnotation;
    }
    public ImageView getImageView() {
        return mImage;
    }

    public long getSongId() {
        return mSongId;
    }

    /**
     * Text getters return null when there is no database or the value is empty or only whitespace,
     * so display treats such fields as absent.
     */
    public String getSongTitle() { return nullEmpty((mDatabase != null) ? mDatabase.getSongTitle(mCursor) : null); }
    public String getComposerLastName() { return nullEmpty((mDatabase != null) ? mDatabase.getComposerLastName(mCursor) : null); }
    public String getComposerFirstName() { return nullEmpty((mDatabase != null) ? mDatabase.getComposerFirstName(mCursor) : null); }
    public String getStyle() { return nullEmpty((mDatabase != null) ? mDatabase.getStyle(mCursor) : null); }
    public String getSongComment() { return nullEmpty((mDatabase != null) ? mDatabase.getSongComment(mCursor) : null); }
    public String getKey() { return nullEmpty((mDatabase != null) ? mDatabase.getKey(mCursor) : null); }
    public String getChords() { return nullEmpty((mDatabase != null) ? mDatabase.getChords(mCursor) : null); }
    public String getLyrics() { return nullEmpty((mDatabase != null) ? mDatabase.getLyrics(mCursor) : null); }
    /**
     * Decodes the image at the image view's current size with the row's stored rotation and
     * contrast.
     */
    public Bitmap getBlob() { return getBlob(mImage.getWidth(), mImage.getHeight(), mDatabase.getBlobRotation(mCursor), mDatabase.getContrast(mCursor)); }
    public Bitmap getBlob(final int width, final int height, final int rotation, final float contrast) { return (mDatabase != null) ? mDatabase.getBlob(mCursor, width, height, rotation, contrast) : null; }
    /**
     * The annotation bitmap is requested at the annotation view's current size.
     */
    public Bitmap getAnnotation() { return (mDatabase != null) ? mDatabase.getAnnotation(mCursor, mAnnotation.getWidth(), mAnnotation.getHeight()) : null; }
    /**
     * Numeric getters return 0 when there is no database.
     */
    public int getBlobRotation() { return (mDatabase != null) ? mDatabase.getBlobRotation(mCursor) : 0; }
    public int getTempo() { return (mDatabase != null) ? mDatabase.getTempo(mCursor) : 0; }
    public int getTranspose() { return (mDatabase != null) ? mDatabase.getTranspose(mCursor) : 0; }
    public float getViewScale() { return (mDatabase != null) ? mDatabase.getViewScale(mCursor) : 0; }
    public float getViewPosX() { return (mDatabase != null) ? mDatabase.getViewPosX(mCursor) : 0; }
    public float getViewPosY() { return (mDatabase != null) ? mDatabase.getViewPosY(mCursor) : 0; }
    public float getFontScale() { return (mDatabase != null) ? mDatabase.getFontScale(mCursor) : 0; }
    public float getContrast() { return (mDatabase != null) ? mDatabase.getContrast(mCursor) : 0; }

    /**
     * Null, empty and whitespace-only strings all become null; any other string is returned
     * unchanged.
     */
    private String nullEmpty(String string) {
        return TextUtils.isEmpty(string) || string.matches("\\s*") ? null : string;
    }

    public Bitmap capture() {
        // Renders the whole page view through its drawing cache and disables the cache again once
        // the bitmap is made.
        mView.setDrawingCacheEnabled(true);
        mView.buildDrawingCache(true);
        Bitmap b = Bitmap.createBitmap(mView.getDrawingCache(true));
        mView.setDrawingCacheEnabled(false);
        return b;
    }

    /**
     * Writes the page as a JPEG at quality 100 to the given file, then recycles the bitmap; any
     * failure is logged and not passed to the caller.
     */
    public void capture(final SimpleFile storage_file) {
        try {
            final Bitmap capture = capture();

            OutputStream os = storage_file.outputStream();
            capture.compress(Bitmap.CompressFormat.JPEG, 100, os);
            os.flush();
            os.close();

            capture.recycle();
        } catch (Exception e) {
            Log.e("Fakebook captureView", "Couldn't create screenshot", e);
        }
    }

    public void setScrollingEnabled(final boolean enabled) {
        // Changes only the flag read by the touch listener; scrollUp, scrollDown and scrollToTop
        // still scroll while it is false.
        mScrollingEnabled = enabled;
    }
}
