/*
 * Base fragment with two RecyclerView card styles: a grid of CardView cards (R.layout.card) and a
 * compact list row (R.layout.item). Each holder type looks up its views by fixed ids in bindViews.
 * Each adapter reads theme colors once in its constructor, and in bindItem applies only the shared
 * styling: the more-button tint, plus the card background and image frame for the grid. Text,
 * artwork and listeners are left to subclasses; ArtistFragment's adapters call super.bindItem
 * first and then fill those in. The adapters are inner classes and read colors and drawables
 * through the fragment's getActivity(), so they are built while the fragment is attached.
 */
package com.draravel.play.fragment;

import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.draravel.play.view.RippleView;

import java.util.List;

import android.support.v4.app.Fragment;
import unnamed.AppUtils;
import unnamed.R;
import unnamed.RecyclerAdapterBase;
import unnamed.TintedStateDrawable;
import unnamed.ViewHolderBase;

public abstract class CardFragment extends Fragment {

    /**
     * Holds the views of one R.layout.item row; a view whose id the layout lacks leaves its field
     * null.
     */
    public static class CardListHolder extends ViewHolderBase {

        public ImageView artwork;
        public ImageView moreButton;

        public TextView titleView;
        public TextView subtitleView;
        public TextView detailView;

        public RippleView rippleView;

        public CardListHolder(View root) {
            super(root);
        }

        @Override
        protected void bindViews(View root) {
            artwork = (ImageView) root.findViewById(R.id.image);
            moreButton = (ImageView) root.findViewById(R.id.button);

            titleView = (TextView) root.findViewById(R.id.text1);
            subtitleView = (TextView) root.findViewById(R.id.text2);
            detailView = (TextView) root.findViewById(R.id.text3);

            rippleView = (RippleView) root.findViewById(R.id.ripple);
        }
    }

    /**
     * The root view itself is the CardView. frame is private, but CardGridAdapter can still set
     * its background because both are nested in CardFragment.
     */
    public static class CardGridHolder extends ViewHolderBase {
        public ImageView artwork;
        public ImageView moreButton;

        public TextView titleView;
        public TextView subtitleView;
        public TextView detailView;

        public CardView cardView;

        private View frame;

        public RippleView rippleView;

        public CardGridHolder(View root) {
            super(root);
        }

        @Override
        protected void bindViews(View root) {
            cardView = (CardView) root;
            artwork = (ImageView) root.findViewById(R.id.image);
            moreButton = (ImageView) root.findViewById(R.id.button);

            titleView = (TextView) root.findViewById(R.id.text1);
            subtitleView = (TextView) root.findViewById(R.id.text2);
            detailView = (TextView) root.findViewById(R.id.text3);

            frame = root.findViewById(R.id.frame);

            rippleView = (RippleView) root.findViewById(R.id.ripple);
        }
    }

    /**
     * The colors are protected so subclasses can reuse them, e.g. ArtistListAdapter tints its
     * placeholder with secondaryTextColor.
     */
    public abstract class CardListAdapter<T> extends RecyclerAdapterBase<T, CardListHolder> {

        protected int accentColor;
        protected int secondaryTextColor;

        public CardListAdapter(List<T> items) {
            super(R.layout.item, items);

            accentColor = AppUtils.getThemeAttrData(getActivity(), R.attr.colorAccent);
            secondaryTextColor = AppUtils.getThemeAttrData(getActivity(), android.R.attr.textColorSecondary);
        }

        @Override
        protected CardListHolder createHolder(View root) {
            return createViewHolder(root);
        }

        /**
         * Final, so every list adapter produces a plain CardListHolder; createHolder just
         * delegates here.
         */
        protected final CardListHolder createViewHolder(View root) {
            return new CardListHolder(root);
        }

        @Override
        protected void bindItem(CardListHolder holder, T item) {
            // A new TintedStateDrawable is made on every bind from ic_more_24dp,
            // secondaryTextColor and accentColor.
            holder.moreButton.setImageDrawable(new TintedStateDrawable(AppUtils.getDrawableSafe(
                    getActivity(), R.drawable.ic_more_24dp), secondaryTextColor, accentColor));
        }
    }

    /**
     * Grid counterpart of CardListAdapter. It also caches the card background and a colored
     * template drawable for each card's image frame.
     */
    public abstract class CardGridAdapter<T> extends RecyclerAdapterBase<T, CardGridHolder> {

        private int accentColor;
        private int imageBackground;
        private int lightTextSecondary;
        private int cardBackground;

        private GradientDrawable cardDrawable;

        public CardGridAdapter(List<T> items) {
            super(R.layout.card, items);

            accentColor = AppUtils.getThemeAttrData(getActivity(), R.attr.colorAccent);
            imageBackground = AppUtils.getThemeAttrData(getActivity(), R.attr.imageBackground);
            lightTextSecondary = AppUtils.getThemeAttrData(getActivity(), R.attr.lightTextSecondary);
            cardBackground = AppUtils.getThemeAttrData(getActivity(), R.attr.cardBackground);

            // mutate() keeps the color set here from changing other users of sh_card_bg. This one
            // drawable is the template that each grid item's frame gets its own copy of.
            cardDrawable = (GradientDrawable) AppUtils.getDrawableSafe(getActivity(), R.drawable.sh_card_bg).mutate();
            // The template's fill is the theme's imageBackground color, which each card's frame
            // receives in bindItem.
            cardDrawable.setColor(imageBackground);
        }

        @Override
        protected CardGridHolder createHolder(View root) {
            return createViewHolder(root);
        }

        protected final CardGridHolder createViewHolder(View root) {
            return new CardGridHolder(root);
        }

        @Override
        protected void bindItem(CardGridHolder holder, T item) {
            // The card background is set on every bind because holders are reused across items.
            holder.cardView.setCardBackgroundColor(cardBackground);

            holder.moreButton.setImageDrawable(new TintedStateDrawable(AppUtils.getDrawableSafe(
                    getActivity(), R.drawable.ic_more_24dp), lightTextSecondary, accentColor));

            // Each bind installs a new drawable built from the template's constant state, so every
            // frame shows the imageBackground fill set in the constructor.
            final View frame = holder.frame;
            //noinspection deprecation
            frame.setBackgroundDrawable(cardDrawable.getConstantState().newDrawable());
        }
    }
}
