/*
 * Linear layout that fills its sign-in and learn-more text views with HTML from string resources
 * and routes link taps to a listener instead of the default link handling. onFinishInflate renders
 * each text view that exists. setTextViewHTML parses the HTML and swaps every URL span through
 * makeLinkClickable, and the listener set by setOnLinkClickListener receives the tapped URL.
 */
package com.solvilia.dpstips.native_.library;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvilia.dpstips.native_.R;

public class LibraryInfoView extends LinearLayout
{

    // --- VARIABLES -----------------------------------

    private TextView _signInTextView;
    private TextView _learnMoreTextView;

    /**
     * Read at tap time, so it can be set after inflation; while it is null, link taps do nothing.
     */
    private OnLinkClickListener _onLinkClickListener;

    // --- CONSTRUCTORS --------------------------------

    public LibraryInfoView(Context context)
    {
        super(context);
    }

    public LibraryInfoView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public LibraryInfoView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    // --- PROPERTIES ----------------------------------

    public void setOnLinkClickListener(OnLinkClickListener onLinkClickListener)
    {
        _onLinkClickListener = onLinkClickListener;
    }

    // --- METHODS -------------------------------------

    @Override
    protected void onFinishInflate()
    {
        _signInTextView = (TextView) findViewById(R.id.library_info_sign_in);
        // Either text view may be missing from the inflated layout; a missing one is skipped.
        if (_signInTextView != null)
        {
            // A movement method is needed for taps on clickable spans in a TextView to reach their
            // onClick.
            _signInTextView.setMovementMethod(LinkMovementMethod.getInstance());
            String signInHtml = getResources().getString(R.string.library_info_sign_in);
            setTextViewHTML(_signInTextView, signInHtml);
        }

        _learnMoreTextView = (TextView) findViewById(R.id.library_info_learn_more);
        if(_learnMoreTextView != null)
        {
            _learnMoreTextView.setMovementMethod(LinkMovementMethod.getInstance());
            String learnMoreHtml = getResources().getString(R.string.library_info_learn_more);
            setTextViewHTML(_learnMoreTextView, learnMoreHtml);
        }
    }

    protected void setTextViewHTML(TextView textView, String html)
    {
        CharSequence sequence = Html.fromHtml(html);

        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        // Spans are collected from the builder rather than the parsed sequence, since the builder
        // is what gets modified and displayed.
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for(URLSpan span : urls)
        {
            makeLinkClickable(strBuilder, span);
        }
        textView.setText(strBuilder);
    }

    protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span)
    {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if(_onLinkClickListener != null)
                {
                    _onLinkClickListener.onClick(span.getURL());
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Keeps the link color set by the default draw state but removes its underline.
                ds.setUnderlineText(false);
            }
        };
        // The replacement reuses the original range and flags. Removing the URL span afterwards
        // leaves the custom span as the only click handler, so the URL never opens through the
        // default action.
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    public interface OnLinkClickListener
    {
        void onClick(String url);
    }
}
