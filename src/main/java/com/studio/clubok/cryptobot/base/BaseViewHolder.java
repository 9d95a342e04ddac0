package com.studio.clubok.cryptobot.base;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Row holder shared by the list screens: each subclass looks up and assigns only the row views its
 * layout has.
 */
public class BaseViewHolder extends RecyclerView.ViewHolder {
    // Algorithm rows (AlgorithmListView, AlgorithmStartView)
    public View rootView, holderRoot;
    public ImageView checkButton, checkIcon;
    public TextView symbolText, volumeText, changeText, modeText, startDealText;

    // Statistics rows (StatisticsPanel)
    public TextView startText, profitText, tradesCountText, percentText;

    // Deal rows (TradeLogView)
    public TextView pairText, tradeModeText, startTimeText, finishTimeText, finishStatusText, basePnlText, quotePnlText;
    public View updateButton, deleteButton;

    public BaseViewHolder(View itemView) {
        super(itemView);
    }
}
