/*
 * Lets the user tune a safety order's price step and size scale with two seek bars, and shows the
 * deal figures the session computes for them. On attach it listens on the event bus, seeds both
 * bars from the algorithm and requests a first deal. Every request goes through reloadDeal, which
 * drops any pending one, waits a second, asks the session and posts the reply to the UI thread. A
 * reply without an error overwrites the order fields, the labels and the bar positions, and
 * submitParams sends those received figures back to the session.
 */
package com.studio.clubok.cryptobot.screen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.SeekBar;
import android.widget.TextView;

import com.studio.clubok.cryptobot.base.BaseActivity;
import com.studio.clubok.cryptobot.base.BaseFrameView;
import com.studio.clubok.cryptobot.bot.Algorithm;
import com.studio.clubok.cryptobot.protocol.DealParams;
import com.studio.clubok.cryptobot.protocol.EventProtocol;
import com.studio.clubok.cryptobot.util.AppUtils;
import com.studio.clubok.cryptobot.view.TextSeekBar;

import io.reactivex.ObservableSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.concurrent.TimeUnit;

@SuppressLint("ViewConstructor")
public class SafetyOrderView extends BaseFrameView {
    private Algorithm algorithm;
    TextView baseAssetText;
    TextView quoteAssetText;
    TextView stepText;
    TextView profitText;
    TextView priceText;
    TextSeekBar stepSeekBar;
    TextSeekBar scaleSeekBar;
    private int maxStep;
    private int maxScale;
    /**
     * Holds the single pending delayed deal request; reloadDeal replaces it and onRelease disposes
     * it.
     */
    Disposable subscription;
    private int stepTick;
    private int scaleTick;

    /**
     * Filled only by setData from a successful reply, so this and the other order fields stay null
     * until the first reply arrives.
     */
    public BigDecimal orderStep;

    /**
     * Sent with every request together with sizeScale; the bars hold these values times 100, so a
     * step of 1.25 is progress 125.
     */
    public BigDecimal stepPercent;

    public BigDecimal sizeScale;

    public BigDecimal orderPrice;

    public BigDecimal orderBaseQty;

    public BigDecimal orderQuoteQty;

    public BigDecimal previousStep;

    public BigDecimal previousPrice;

    public BigDecimal previousQuoteQty;

    public BigDecimal profitPrice;
    public SafetyOrderView(Context context, BaseFrameView parentView,  Algorithm algorithm) {
        super(context, parentView);
        this.algorithm = algorithm;
    }
    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public void onAttached() {
        subscribeEvents();
        setupSeekBars();
    }

    private void subscribeEvents(){
        subscribe(eventBus, (Consumer<EventProtocol>) eventProtocol -> {
            handleAlgorithmUpdate(eventProtocol);
        });
    }

    private void setupSeekBars(){
        try {
            stepPercent = algorithm.lastSafetyOrderStepPercent;
            sizeScale = new BigDecimal("1");
            // The step bar reaches five times the configured step: a safetyOrderStepPercent of 1.5
            // gives 1.5 × 100 × 5 = 750; intValue truncates any fraction.
            maxStep  = algorithm.safetyOrderStepPercent.multiply(new BigDecimal("100")).multiply(new BigDecimal("5")).intValue();
            // 1000 hundredths allows a scale of up to 10, and the starting scale of 1 puts the bar
            // at 100.
            maxScale = 1000;
            stepTick = maxStep /100;
            scaleTick = maxScale/100;
            int progressStep = stepPercent.multiply(new BigDecimal("100")).intValue();
            int progressScale = sizeScale.multiply(new BigDecimal("100")).intValue();
            stepSeekBar.setMax(maxStep);
            scaleSeekBar.setMax(maxScale);
            stepSeekBar.setProgress(progressStep);
            scaleSeekBar.setProgress(progressScale);
            stepSeekBar.divisor = 100;
            stepSeekBar.decimalPlaces = 2;
            scaleSeekBar.divisor = 100;
            scaleSeekBar.decimalPlaces = 2;
            reloadDeal();
        }catch (Exception e){
            // Any failure while seeding, such as a null algorithm field, closes the dialog instead
            // of leaving it open.
            BaseActivity.dismissDialog();
            AppUtils.printError(e);
        }
    }

    @Override
    public void setup() {

    }

    @Override
    public void onRelease() {
        if(subscription != null && !subscription.isDisposed()){
            subscription.dispose();
        }

    }

    /**
     * Sends the figures from the last reply, not the current bar values; before any reply they are
     * all null.
     */
    public void submitParams(){
        DealParams dealParams = new DealParams();
        dealParams.algorithmId = algorithm.algorithmId;
        dealParams.ORDER_STEP = orderStep;
        dealParams.ORDER_PRICE = orderPrice;
        dealParams.ORDER_BASE_QTY = orderBaseQty;
        dealParams.ORDER_QUOTE_QTY = orderQuoteQty;
        dealParams.PREVIOUS_STEP = previousStep;
        dealParams.PREVIOUS_PRICE = previousPrice;
        dealParams.PREVIOUS_QUOTE_QTY = previousQuoteQty;
        session.sendDealParams(dealParams);
    }

    private ObservableSource<EventProtocol> requestDeal(DealParams dealParams){
        return session.observeDealParams(dealParams);
    }
    /**
     * Runs on the UI thread through postResult, so it can touch the labels.
     */
    private void handleResult(EventProtocol eventProtocol) {
        String errorMessage = eventProtocol.errorMessage;
        if(errorMessage == null){
            setData(eventProtocol);
        }else {
            BaseActivity.showLongMessage(errorMessage);
        }
    }
    private void postResult(EventProtocol eventProtocol){
        post(() -> handleResult(eventProtocol));
    }

    public void onClose(){}

    void onStepProgressChanged(SeekBar seekBar, int value, boolean fromUser){
        // setData moves the bars with fromUser false, so its updates are not fed back into
        // stepPercent.
        if(fromUser) {
            setStepProgress(value);
        }
    }

    void onStepTouchStop(SeekBar seekBar){
        // Requests are made only when the finger lifts, not on every tick of a drag.
        reloadDeal();
    }

    void onScaleProgressChanged(SeekBar seekBar, int value, boolean fromUser){
        if(fromUser) {
            setScaleProgress(value);
        }
    }

    void onScaleTouchStop(SeekBar seekBar){
        reloadDeal();
    }

    private void setData(EventProtocol eventProtocol) {
        try {
            orderStep = eventProtocol.dealParams.ORDER_STEP;
            orderPrice = eventProtocol.dealParams.ORDER_PRICE;
            orderBaseQty = eventProtocol.dealParams.ORDER_BASE_QTY;
            orderQuoteQty = eventProtocol.dealParams.ORDER_QUOTE_QTY;
            previousStep = eventProtocol.dealParams.PREVIOUS_STEP;
            previousPrice = eventProtocol.dealParams.PREVIOUS_PRICE;
            previousQuoteQty = eventProtocol.dealParams.PREVIOUS_QUOTE_QTY;
            profitPrice = eventProtocol.dealParams.PROFIT_PRICE;
            stepPercent = orderStep;
            sizeScale = eventProtocol.dealParams.sizeScale;
            // The label shows the new step plus the algorithm's accumulated safety step, e.g. 1.5
            // + 3 gives "4.5 %".
            BigDecimal stepTotal = orderStep.add(algorithm.totalSafetyStep);

            baseAssetText.setText(orderBaseQty.toPlainString() + " " + algorithm.baseAsset);
            quoteAssetText.setText(orderQuoteQty.toPlainString() + " " + algorithm.quoteAsset);
            priceText.setText(orderPrice.toPlainString());
            profitText.setText(profitPrice.toPlainString());
            stepText.setText(stepTotal.toPlainString() + " %");
            int progressStep = stepPercent.multiply(new BigDecimal("100")).intValue();
            int progressScale = sizeScale.multiply(new BigDecimal("100")).intValue();
            // The bars snap to the values the session returned, which can differ from where the
            // user released them.
            stepSeekBar.setProgress(progressStep);
            scaleSeekBar.setProgress(progressScale);

        } catch (Exception e) {
            AppUtils.printError(e);
        }
    }

    private void setStepProgress(int value){
        BigDecimal decimal = new BigDecimal(value);
        // Dividing an int by 100 at two places is exact, so rounding never applies; 125 becomes
        // 1.25 and 100 becomes 1.00, stripped to 1.
        decimal = decimal.divide(new BigDecimal(100),2, RoundingMode.HALF_DOWN).stripTrailingZeros();
        stepPercent = decimal;
    }

    private void setScaleProgress(int value){
        BigDecimal decimal = new BigDecimal(value);
        decimal = decimal.divide(new BigDecimal(100),2, RoundingMode.HALF_DOWN).stripTrailingZeros();
        sizeScale = decimal;
    }

    private void handleAlgorithmUpdate(EventProtocol event) {
        Algorithm rxAlgorithm = event.algorithm;
        // Only events for this view's algorithm, by Algorithm.equals, are handled; a started
        // algorithm triggers a fresh deal request.
        if (rxAlgorithm != null && rxAlgorithm.equals(algorithm)) {
            if (rxAlgorithm.isStart) {
                reloadDeal();
            } else {
                BaseActivity.dismissDialog();
            }
        }
    }

    // Cancels a pending request and asks for the deal again after a one second delay
    private void reloadDeal(){
        if(subscription != null && !subscription.isDisposed()){
            subscription.dispose();
        }
        DealParams dealParams = new DealParams();
        dealParams.algorithmId = algorithm.algorithmId;
        dealParams.step = stepPercent;
        dealParams.sizeScale = sizeScale;
        // Disposing the previous subscription cancels its delay, so several releases within one
        // second lead to a single request. The delay runs on RxJava's computation scheduler, which
        // is why the result is posted back to the view.
        subscription = io.reactivex.Observable.just(dealParams).delay(1L, TimeUnit.SECONDS)
                .flatMap(this::requestDeal)
                .subscribe(this::postResult);
    }
}
