package solredor.MobileVoip.ui.widgets.tokenautocomplete;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.MultiAutoCompleteTextView;

import java.util.ArrayList;

/**
 * Splits text at any of the given separator characters. The list must hold at least one character,
 * because terminateToken reads its first entry.
 */
public class SeparatorTokenizer implements MultiAutoCompleteTextView.Tokenizer {

    ArrayList<Character> separators;

    /**
     * Finds the start of the token that ends at cursorPosition.
     * <p/>
     * Looks back for the nearest separator before cursorPosition and skips the spaces following it.
     *
     * @param text           the text we are going to process.
     * @param cursorPosition
     * @return the token start before cursor. Or cursorPosition when only spaces precede it.
     */
    @Override
    public int findTokenStart(CharSequence text, int cursorPosition) {

        int i = cursorPosition;

        // Walks back to index 0 or to just past a separator. For "a, bo" with the cursor at 5,
        // this stops at 2.
        while (i > 0 && !separators.contains(text.charAt(i - 1))) {
            i--;
        }
        // Skips leading spaces but never passes the cursor. "a, bo" then gives 3, and "a,   " with
        // the cursor at 5 gives 5.
        while (i < cursorPosition && text.charAt(i) == ' ') {
            i++;
        }

        return i;
    }

    /**
     * @param text           the text we are going to process.
     * @param cursorPosition the position to start searching from
     * @return the index of the first separator at or after cursorPosition, or the text length if there is none.
     */
    @Override
    public int findTokenEnd(CharSequence text, int cursorPosition) {

        int i = cursorPosition;
        int len = text.length();

        // A cursor at or past the end returns the length.
        while (i < len) {
            if (separators.contains(text.charAt(i))) {
                return i;
            } else {
                i++;
            }
        }

        return len;
    }

    @Override
    public CharSequence terminateToken(CharSequence text) {
        int i  = text.length();

        // Trailing spaces are ignored when checking for a separator, so "bob, " comes back
        // unchanged.
        while (i > 0 && text.charAt(i - 1) == ' ') {
            i--;
        }

        if (i > 0 && separators.contains(text.charAt(i - 1))) {
            return text;
        } else {
            // A space separator is skipped in favour of the next one when there are several
            String separator = separators.size() > 1 && separators.get(0) == ' ' ? "" + separators.get(1) : "" + separators.get(0);

            // For example, separators {' ', ';'} turn "bob" into "bob; ", and the default gives
            // "bob, ".
            separator += " ";
            // The spans are copied so that styling on the token survives the appended separator.
            if (text instanceof Spanned) {
                SpannableString sp = new SpannableString(text + separator);
                TextUtils.copySpansFrom((Spanned) text, 0, text.length(), Object.class, sp, 0);
                return sp;
            } else {
                return text + separator;
            }
        }
    }


    /**
     * Default separator is ','
     */
    SeparatorTokenizer(){
        separators = new ArrayList<>(1);
        separators.add(',');
    }

    /**
     * @param separators the list of separators for this tokenizer
     */
    SeparatorTokenizer(char[] separators){
        // Order matters: terminateToken appends the first entry, or the second if the first is a
        // space.
        this.separators = new ArrayList<>(separators.length);
        for (char c : separators) {
            this.separators.add(c);
        }
    }
}
