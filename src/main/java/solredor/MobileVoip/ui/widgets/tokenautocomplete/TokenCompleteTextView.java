package solredor.MobileVoip.ui.widgets.tokenautocomplete;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The chip field under ContactsTextView and CountryTextView: each committed
 * token (an item picked from the dropdown, or typed text through objectFromText) is kept as an
 * object and shown as the view from getViewForObject, drawn by a ViewReplacementSpan over the
 * token's text. Deleting that text removes the token. The listener hears of each add and remove.
 */
public abstract class TokenCompleteTextView extends MultiAutoCompleteTextView {

    /**
     * Told of every token added or removed.
     */
    public interface TokenListener {
        void onTokenAdded(Object token);

        void onTokenRemoved(Object token);
    }

    private final ArrayList<Object> objects = new ArrayList<>();
    private Tokenizer tokenizer;
    private TokenListener listener;
    private int tokenLimit = -1;
    private boolean allowDuplicates = true;
    private boolean allowCollapse = true;
    private Object selectedObject;
    private final ArrayList<TokenSpan> removedSpans = new ArrayList<>();

    /**
     * Called once per token, when it is inserted; the span then draws the returned view in place
     * of the token's text.
     */
    protected abstract View getViewForObject(Object object);

    /**
     * A null result leaves the typed text as it is and adds no token.
     */
    protected abstract Object objectFromText(String text);

    public TokenCompleteTextView(Context context) {
        super(context);
        init();
    }

    public TokenCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TokenCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Every constructor ends here, so each instance gets the default tokenizer and the watcher
     * that turns deleted token text into removed tokens.
     */
    private void init() {
        setTokenizer(new SeparatorTokenizer());
        addTextChangedListener(new TokenTextWatcher());
    }

    @Override
    public void setTokenizer(Tokenizer t) {
        super.setTokenizer(t);
        // Kept here because the base class offers no getter for its tokenizer, and token starts
        // and terminators are needed below.
        tokenizer = t;
    }

    public void setTokenListener(TokenListener l) {
        listener = l;
    }

    /**
     * -1 (the default) means no limit.
     */
    public void setTokenLimit(int limit) {
        tokenLimit = limit;
    }

    public void allowDuplicates(boolean allow) {
        allowDuplicates = allow;
    }

    /**
     * Whether the tokens may be folded into a "+N" count while the field has no focus.
     */
    public void allowCollapse(boolean allow) {
        allowCollapse = allow;
    }

    public List<Object> getObjects() {
        // A copy, so callers cannot change the token list behind the view's back.
        return new ArrayList<>(objects);
    }

    /**
     * Appends a token for the object, unless the limit is reached or it is a refused duplicate.
     */
    public void addObject(Object object) {
        Editable text = getText();
        insertToken(object, text.length(), text.length());
    }

    /**
     * Removes every token (and any typed text).
     */
    public void clear() {
        // Clearing the text lets the watcher drop every token and tell the listener of each one.
        getText().clear();
    }

    @Override
    protected CharSequence convertSelectionToString(Object object) {
        // Runs when a dropdown item is picked, just before replaceText, so the picked object is
        // used rather than one parsed from its text.
        selectedObject = object;
        return super.convertSelectionToString(object);
    }

    @Override
    protected void replaceText(CharSequence text) {
        clearComposingText();
        Object object = selectedObject != null ? selectedObject : objectFromText(text.toString());
        // Reset at once, so a later typed completion is not mistaken for this pick.
        selectedObject = null;
        int end = getSelectionEnd();
        // Replaces the partly typed text, from the tokenizer's token start up to the cursor.
        insertToken(object, tokenizer.findTokenStart(getText(), end), end);
    }

    @Override
    public void performCompletion() {
        // typed text without a chosen suggestion becomes a token of its own
        if (getListSelection() == ListView.INVALID_POSITION && currentCompletionText().length() > 0)
            replaceText(currentCompletionText());
        else
            super.performCompletion();
    }

    @Override
    public void onEditorAction(int actionCode) {
        // Commits pending typed text before the action runs, so the action already sees it as a
        // token.
        if (currentCompletionText().length() > 0) performCompletion();
        super.onEditorAction(actionCode);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Leaving the field turns what was typed into a token rather than leaving loose text.
        if (!focused && currentCompletionText().length() > 0) performCompletion();
    }

    private String currentCompletionText() {
        Editable text = getText();
        // getSelectionEnd() is -1 when there is no selection, so the end of the text is used
        // instead.
        int end = getSelectionEnd() < 0 ? text.length() : getSelectionEnd();
        int start = tokenizer.findTokenStart(text, end);
        // text already shown as a token is not typed text
        if (text.getSpans(start, end, TokenSpan.class).length > 0) return "";
        return text.subSequence(start, end).toString().trim();
    }

    private void insertToken(Object object, int start, int end) {
        // Nothing is replaced, so the typed text stays in the field.
        if (object == null) return;
        Editable text = getText();
        // A refused object still has its typed text removed. A limit of -1 means no limit; with a
        // limit of 3 and 3 tokens held, a fourth is refused.
        if ((!allowDuplicates && objects.contains(object)) || (tokenLimit != -1 && objects.size() >= tokenLimit)) {
            text.replace(start, end, "");
            return;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // Before layout, or with padding wider than the view, the width is 0 or less; the screen
        // width gives the span something to lay out against.
        if (width <= 0) width = getResources().getDisplayMetrics().widthPixels;
        CharSequence tokenText = tokenizer.terminateToken(String.valueOf(object));
        SpannableStringBuilder ssb = new SpannableStringBuilder(tokenText);
        // the trailing space stays outside the span, so the cursor can sit after the token
        ssb.setSpan(new TokenSpan(getViewForObject(object), object, width), 0, Math.max(1, tokenText.length() - 1), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        objects.add(object);
        // This replace fires the watcher, so any old token overlapping start..end is removed
        // there.
        text.replace(start, end, ssb);
        if (listener != null) listener.onTokenAdded(object);
    }

    private class TokenSpan extends ViewReplacementSpan {
        final Object token;

        TokenSpan(View view, Object token, int width) {
            super(view, width);
            this.token = token;
        }
    }

    /**
     * A token whose text is (partly) deleted is removed as a whole.
     */
    private class TokenTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // count > 0 only when existing text is deleted or replaced; pure inserts never touch a
            // token.
            if (count > 0 && s instanceof Spanned) {
                Spanned spanned = (Spanned) s;
                for (TokenSpan span : spanned.getSpans(start, start + count, TokenSpan.class)) {
                    // getSpans also returns spans that only touch the range. With a span at 0..3,
                    // deleting 3..4 (the space after it) fails start < spanEnd, so the token
                    // survives.
                    if (spanned.getSpanStart(span) < start + count && start < spanned.getSpanEnd(span))
                        removedSpans.add(span);
                }
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable text) {
            // Copied and cleared first, because text.delete below re-enters beforeTextChanged and
            // would add to the list while it is being walked.
            ArrayList<TokenSpan> spans = new ArrayList<>(removedSpans);
            removedSpans.clear();
            for (TokenSpan span : spans) {
                int spanStart = text.getSpanStart(span);
                int spanEnd = text.getSpanEnd(span);
                // Removed before the delete, so the nested beforeTextChanged does not collect this
                // span a second time.
                text.removeSpan(span);
                // Deletes what is left of the token's text. After a full clear the span is already
                // gone and its start is -1, so only the object is dropped.
                if (spanStart >= 0 && spanEnd > spanStart) text.delete(spanStart, spanEnd);
                // The listener hears only of objects still in the list, so each token is reported
                // removed once.
                if (objects.remove(span.token) && listener != null) listener.onTokenRemoved(span.token);
            }
        }
    }
}
