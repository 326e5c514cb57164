/*
 * Lays out items as a grid of inflated cards: this vertical layout holds one horizontal row per
 * line, and subclasses fill each card in bindViews. The column count comes from
 * AppUtils.getGridColumnCount for the current configuration, and blank views pad a short last row
 * so cells keep equal widths. Loads on the ArtworkLoader are cancelled when items are replaced or
 * the view leaves its window, and paused or resumed through stopLoading and startLoading, which
 * also set the running flag.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draravel.play.view.RippleView;

import java.util.List;

public abstract class CardGridView<T> extends LinearLayout {

    /**
     * One mutated copy of the card background, recolored once and set on every card frame.
     */
    private GradientDrawable cardBackground;

    public ArtworkLoader loader;

    private final LayoutInflater inflater;

    protected int accentColor;
    protected int secondaryTextColor;
    private final int cardPadding;

    private boolean running;

    protected CardGridView(Context context) {
        super(context);

        inflater = LayoutInflater.from(context);
        loader = new ArtworkLoader(context);

        // Half the card_padding dimension rounded to the nearest pixel (16 gives 8); used as both
        // the grid padding and each card margin, it adds up to the full dimension between
        // neighbouring cards and at the edges.
        cardPadding = (int) (getResources().getDimension(R.dimen.card_padding) / 2 + 0.5);
        setPadding(cardPadding, cardPadding, cardPadding, cardPadding);
        setOrientation(VERTICAL);

        accentColor = AppUtils.getThemeAttrData(context, R.attr.colorAccent);
        secondaryTextColor = AppUtils.getThemeAttrData(context, R.attr.lightTextSecondary);

        Drawable draw = AppUtils.getDrawableSafe(context, R.drawable.sh_card_bg);
        // mutate keeps setColor from changing other drawables loaded from the same resource; the
        // cast needs the resource to be a shape drawable.
        cardBackground = (GradientDrawable) draw.mutate();
        cardBackground.setColor(AppUtils.getThemeAttrData(context, R.attr.imageBackground));
    }

    private void bindCard(CardView card, T item) {
        View frame = card.findViewById(R.id.frame);
        frame.setBackgroundDrawable(cardBackground);

        RippleView ripple = (RippleView) card.findViewById(R.id.ripple);

        ImageView image = (ImageView) card.findViewById(R.id.image);
        ImageView button = (ImageView) card.findViewById(R.id.button);

        TextView text1 = (TextView) card.findViewById(R.id.text1);
        TextView text2 = (TextView) card.findViewById(R.id.text2);
        TextView text3 = (TextView) card.findViewById(R.id.text3);

        Drawable d = AppUtils.getDrawableSafe(getContext(), R.drawable.ic_more_24dp);
        // The more button shows secondaryTextColor, and accentColor while pressed.
        button.setImageDrawable(new TintedStateDrawable(d, secondaryTextColor, accentColor));

        // let sub classes do the rest of binding
        bindViews(item, card, ripple, image, button, text1, text2, text3);
    }

    public void cancelLoading() {
        loader.cancelAll();
    }

    protected abstract void bindViews(T item, CardView card, RippleView ripple, ImageView image, ImageView button, TextView text1, TextView text2, TextView text3);

    public void setItems(List<T> items) {
        // Pending loads for the old cards are cancelled before those cards are removed.
        cancelLoading();
        addItems(items, false);
    }

    protected final void addItems(List<T> items, boolean append) {
        // Appending adds new rows below the existing ones; a partly filled last row from earlier
        // is not filled in.
        if (!append) {
            removeAllViews();
        }

        if (items == null) {
            return;
        }

        int columns = AppUtils.getGridColumnCount(getResources().getConfiguration());

        int size = items.size();
        // Rows round up: 7 items in 3 columns give 2 + 1 = 3 rows, the last holding one card and
        // two blanks.
        int rows = size / columns + (size % columns > 0 ? 1 : 0);

        for (int row = 0; row < rows; row++) {
            LinearLayout linear = new LinearLayout(getContext());
            linear.setOrientation(LinearLayout.HORIZONTAL);
            addView(linear);

            for (int column = 0; column < columns; column++) {
                int itemIndex = row * columns + column;
                // Zero width with weight 1 splits each row equally among the columns, blanks
                // included.
                LayoutParams lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
                lp.setMargins(cardPadding, cardPadding, cardPadding, cardPadding);

                if (itemIndex < size) {
                    T item = items.get(itemIndex);
                    CardView card = (CardView) inflater.inflate(R.layout.card, linear, false);
                    bindCard(card, item);
                    card.setLayoutParams(lp);
                    linear.addView(card);
                } else {
                    View blank = new View(getContext());
                    blank.setLayoutParams(lp);
                    linear.addView(blank);
                }
            }
        }
    }

    public void pauseLoading() {
        loader.pause();
    }

    public void resumeLoading() {
        loader.resume();
    }

    public final void startLoading() {
        running = true;
        resumeLoading();
    }

    public final void stopLoading() {
        running = false;
        pauseLoading();
    }

    public final boolean isLoading() {
        return running;
    }

    @Override
    protected void onDetachedFromWindow() {
        cancelLoading();
        super.onDetachedFromWindow();
    }
}
