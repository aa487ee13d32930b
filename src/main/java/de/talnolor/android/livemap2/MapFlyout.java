/*
 * Fragment that slides a panel in from one screen edge over the map and relays show, hide and
 * attach events to a nested child fragment. The constructor inflates a horizontal or vertical
 * layout and picks the containers and fly-in and fly-out animations for that edge. onShowContent
 * and onHideContent animate the container and then post a task to the UI thread that forwards the
 * event to child. setPreviousFragment must have set child before the panel is shown or hidden,
 * because those tasks call it without a null check.
 */
package de.talnolor.android.livemap2;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.app.aa;
import android.support.v4.app.ap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import de.talnolor.android.dbzugradarpv.R;
import de.talnolor.framework.AppContext;
import de.talnolor.framework.TalnolorFragment;

public class MapFlyout extends TalnolorFragment {
    @Override
    public View getContentView() {
        return this.flyoutView;
    }

    /**
     * Root view inflated in initViews and returned by getContentView.
     */
    private View flyoutView;
    private Animation flyInAnimation;
    private Animation flyOutAnimation;
    /**
     * View the animations run on: the content view itself for LEFT and RIGHT, a surrounding
     * wrapper for TOP and BOTTOM.
     */
    private ViewGroup contentContainer;
    /**
     * Holds the single extra view last passed to setAdditionalContent.
     */
    private LinearLayout additionalContainer;
    LinearLayout contentView;

    TalnolorFragment child = null;

    /**
     * Set true by onShowContent and false by onHideContent; isContentShown reports it.
     */
    private boolean shown = false;

    /**
     * Chooses the content view's starting visibility: true gives GONE, false gives INVISIBLE,
     * which still takes up layout space. Only LEFT and RIGHT set it false.
     */
    boolean hidden = true;

    /**
     * Edge the flyout slides from; initViews turns any value other than LEFT, RIGHT or TOP into
     * BOTTOM.
     */
    private int position = Gravity.BOTTOM;

    public MapFlyout(AppContext context, int position){
        super(context);
        this.position = position;
        this.initViews();
    }

    private void initViews(){
        // LEFT and RIGHT use the horizontal layout; every other position uses the vertical one.
        if(position == Gravity.LEFT || position == Gravity.RIGHT) {
            this.flyoutView = LayoutInflater.from(talnolorContext.getContext()).inflate(R.layout.haf_map_flyout_horizontal,null);
        }
        else {
            this.flyoutView = LayoutInflater.from(talnolorContext.getContext()).inflate(R.layout.haf_map_flyout_vertical,null);
        }
        switch(position){
            case Gravity.LEFT:
                this.flyoutView.findViewById(R.id.haf_map_flyout_horizontal).setVisibility(View.VISIBLE);
                // Only LEFT also hides the vertical part; RIGHT leaves its visibility as the
                // layout sets it.
                this.flyoutView.findViewById(R.id.haf_map_flyout_vertical).setVisibility(View.GONE);
                this.additionalContainer = (LinearLayout)this.flyoutView.findViewById(R.id.haf_map_flyout_additional_content_horizontal);
                this.contentView = (LinearLayout)this.flyoutView.findViewById(R.id.haf_map_flyout_content_left);
                this.contentContainer = this.contentView;
                this.flyInAnimation = AnimationUtils.loadAnimation(talnolorContext.getContext(),R.anim.haf_map_flyin_animation_left);
                this.flyOutAnimation = AnimationUtils.loadAnimation(talnolorContext.getContext(),R.anim.haf_map_flyout_animation_left);
                this.hidden = false;
                break;
            case Gravity.RIGHT:
                this.flyoutView.findViewById(R.id.haf_map_flyout_horizontal).setVisibility(View.VISIBLE);
                this.additionalContainer = (LinearLayout)this.flyoutView.findViewById(R.id.haf_map_flyout_additional_content_horizontal);
                this.contentView = (LinearLayout)this.flyoutView.findViewById(R.id.haf_map_flyout_content_right);
                this.contentContainer = this.contentView;
                this.flyInAnimation = AnimationUtils.loadAnimation(talnolorContext.getContext(),R.anim.haf_map_flyin_animation_right);
                this.flyOutAnimation = AnimationUtils.loadAnimation(talnolorContext.getContext(),R.anim.haf_map_flyout_animation_right);
                this.hidden = false;
                break;
            case Gravity.TOP:
                // For TOP and BOTTOM the outer wrapper is made visible and animated, while
                // contentView sits inside it.
                this.contentContainer = (LinearLayout)this.flyoutView.findViewById(R.id.haf_map_flyout_vertical_top);
                this.contentContainer.setVisibility(View.VISIBLE);
                this.additionalContainer = (LinearLayout)this.flyoutView.findViewById(R.id.haf_map_flyout_additional_content_top);
                this.contentView = (LinearLayout)this.flyoutView.findViewById(R.id.haf_map_flyout_content_top);
                this.flyInAnimation = AnimationUtils.loadAnimation(talnolorContext.getContext(),R.anim.haf_map_flyin_animation_top);
                this.flyOutAnimation = AnimationUtils.loadAnimation(talnolorContext.getContext(),R.anim.haf_map_flyout_animation_top);
                break;
            default:
                // Stored so that position reads BOTTOM for any unsupported gravity, for example
                // CENTER.
                this.position = Gravity.BOTTOM;
                this.contentContainer = (LinearLayout)this.flyoutView.findViewById(R.id.haf_map_flyout_vertical_bottom);
                this.contentContainer.setVisibility(View.VISIBLE);
                this.additionalContainer = (LinearLayout)this.flyoutView.findViewById(R.id.haf_map_flyout_additional_content_bottom);
                this.contentView = (LinearLayout)this.flyoutView.findViewById(R.id.haf_map_flyout_content_bottom);
                this.flyInAnimation = AnimationUtils.loadAnimation(talnolorContext.getContext(),R.anim.haf_map_flyin_animation_bottom);
                this.flyOutAnimation = AnimationUtils.loadAnimation(talnolorContext.getContext(),R.anim.haf_map_flyout_animation_bottom);
                break;
        }

        // The panel stays out of sight until onShowContent sets it VISIBLE.
        this.contentView.setVisibility(this.hidden?View.GONE:View.INVISIBLE);

        // Tints the panel background through a multiply colour filter; the layout must give
        // contentView a background, since getBackground is dereferenced directly.
        this.contentView.getBackground().setColorFilter(new PorterDuffColorFilter(0x77000000, PorterDuff.Mode.MULTIPLY));
        // Only the fly-out animation gets a listener; the fly-in runs without one.
        this.flyOutAnimation.setAnimationListener(new FlyOutAnimationListener(this));
    }

    @Override
    public void onShowContent(){
        super.onShowContent();
        // super has already run even when this returns early; repeated calls while shown do not
        // restart the animation, and nothing moves when the controller turns the flyout off.
        if(this.isContentShown() || !talnolorContext.getController().useMapFlyout()){
            return;
        }
        this.shown = true;
        this.contentView.setVisibility(View.VISIBLE);
        this.contentContainer.startAnimation(this.flyInAnimation);
        talnolorContext.getTalnolorApp().runOnUiThread(new ShowFlyoutTask(this));
    }

    @Override
    public void onHideContent(){
        super.onHideContent();
        if(!this.isContentShown() || !talnolorContext.getController().useMapFlyout()){
            return;
        }
        this.shown = false;
        // Visibility is not changed here, so contentView is still VISIBLE when this method
        // returns.
        this.contentContainer.startAnimation(this.flyOutAnimation);
        talnolorContext.getTalnolorApp().runOnUiThread(new HideFlyoutTask(this));
    }

    @Override
    public void onChildAttached(TalnolorFragment fr){
        // Notifications naming this flyout itself are dropped; others go to the superclass and
        // then to child if one is set.
        if(fr != this){
            super.onChildAttached(fr);
            if(this.child != null){
                this.child.onChildAttached(fr);
            }
        }
    }

    public boolean isContentShown(){
        // Every branch of initViews assigns contentView, so once construction succeeds this comes
        // down to the shown flag.
        return this.contentView != null && this.shown;
    }

    public void setAdditionalContent(View view){
        // Earlier additional content is removed first, so only one view is kept; it fills the
        // container's width and wraps its height.
        this.additionalContainer.removeAllViews();
        this.additionalContainer.addView(view,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    public void setPreviousFragment(TalnolorFragment fr){
        // child is stored even when the fragment is not put on screen, so the show and hide tasks
        // still reach it.
        this.child = fr;
        aa fm = talnolorContext.getTalnolorApp().f();
        // The fragment is placed under the content view's id only while the flyout view is on
        // screen; otherwise only child changes.
        if(this.flyoutView.isShown()) {
            ap transaction = fm.a();
            transaction.a();
            transaction.b(this.contentView.getId(), fr);
            transaction.c();
        }
    }

    public void notifyChild() {
        // Hands this flyout to the child's onChildAttached; without a child nothing happens.
        if(this.child != null){
            this.child.onChildAttached(this);
        }
    }
}
