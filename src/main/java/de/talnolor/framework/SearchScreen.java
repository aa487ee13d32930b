/*
 * A list row that runs a background task for a parent TabbedScreen and shows itself as a waiting
 * row while it runs. startSearch either asks first through a ConfirmScreen, whose answer arrives
 * in onToggle, or calls launchSearch and navigates straight away. launchSearch swaps the parent's
 * commands and listener for this row's, starts the worker thread and a second thread (this row's
 * run). That second thread joins the worker, handles a cancel and puts the saved commands,
 * listener and loading flag back.
 */
package de.talnolor.framework;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.talnolor.android.ViewBuilder;
import de.talnolor.main.CancellableRequest;
import de.talnolor.main.FlagChangeListener;
import de.talnolor.main.StationBoard;

import java.util.Vector;

public final class SearchScreen extends ListItem implements ActionListener, CancellableRequest,
        FlagChangeListener, Runnable
{
    /**
     * Cancel command added to the parent's menu while a task runs; onCommand recognises it by
     * reference.
     */
    private Command abortCommand =
                                     new Command(Texts.getText("CMD_ABORT"), Command.CANCEL,
                                             2);
    private TalnolorFragment      callback;
    private boolean            allowAbort        = true;
    /**
     * -1 idle, 0 waiting for the confirm dialog, 1 running, 2 cancelled; build, isSelectable,
     * isCancelled and onCommand all read it, and the waiter thread writes it.
     */
    private int                state;
    /**
     * Whatever replaceCommands returned in launchSearch is handed back to it in run.
     */
    private Vector<Command>    savedCommands;
    private Thread             workerThread;
    private Runnable           workTask;
    /**
     * The parent's previous listener; during a run it receives every command except abort.
     */
    private ActionListener     savedListener;
    private TabbedScreen       parentPage;
    private String             waitMessage;
    private ConfirmScreen dialog;
    private String resultTitle = null;
    /**
     * When set, run calls this after a cancel instead of navigating back to callback.
     */
    private Runnable abortAction = null;
    /**
     * Created anew for each launch; cancel() on it is how an abort reaches the running request,
     * and getConnection exposes it.
     */
    private HttpRequestTask abortHandler = null;

    public SearchScreen(AppContext h, CachedImage anIcon, CachedImage anArrow, String s)
    {
        super(h, anIcon, anArrow, s);
    }

    public SearchScreen(AppContext h, CachedImage anIcon, CachedImage anArrow, String s, boolean b)
    {
        super(h, anIcon, anArrow, s);
        setFillContent(b);
    }

    /**
     * Must be called before startSearch or startTask, which both use parentPage; it also resets
     * state to idle.
     */
    public void setParentPage(TabbedScreen p)
    {
        parentPage = p;
        state =
                -1;
    }

    public void startSearch(String title, Runnable werk, TalnolorFragment nextState, boolean doAbort,String result)
    {
        workTask =
                werk;
        allowAbort =
                doAbort;
        callback =
                nextState;
        resultTitle = result;
        // Hides the soft keyboard through the parent's content view, which must already exist.
        InputMethodManager imm =(InputMethodManager) host.getTalnolorApp().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
        {
        	imm.hideSoftInputFromWindow(parentPage.getContentView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        
        // With asking enabled, the task waits for onToggle; otherwise it starts now.
        if (WaitDialog.isAskEnabled(host))
        {
            state = 0;
            dialog =
                    new ConfirmScreen(host, this, Texts.getText("AW_TITLE"), title, 0,
                            Texts.getText("CMD_YES"), Texts.getText("CMD_NO"), true);
            host.getTalnolorApp().showFragment(dialog);
        }
        else
        {
            launchSearch();
            // The code passed to navigateTo is 12 only for a StationBoard parent while
            // AppHelper.busy is set and the controller wants the later screen; otherwise it is 7.
            if (parentPage instanceof StationBoard && AppHelper.busy && host.getController().useLaterScreen() )
            {
                host.getTalnolorApp().navigateTo(parentPage, callback, resultTitle, 12);
            }
            else
            {
                host.getTalnolorApp().navigateTo(parentPage, callback, resultTitle, 7);
            }
        }
    }

    /**
     * Runs the task behind this row at once, without asking first.
     */
    public void startTask(Runnable task)
    {
        // allowAbort, callback and resultTitle keep the values from the last startSearch, so a
        // cancel navigates with those.
        workTask =
                task;
        launchSearch();
    }

    public void launchSearch()
    {
        // State 1 is set first, so the tab redraw below builds the waiting row and isSelectable
        // returns false.
        state =
                1;
        parentPage.setLoading(true);
        waitMessage =
                getStyle();

        savedCommands =
                parentPage.replaceCommands(new Vector<Command>());
        // The abort item is added only when startSearch allowed aborting.
        if (allowAbort)
        {
            parentPage.addMenuItem(abortCommand);
        }

        // Routes menu commands through onCommand while the task runs.
        savedListener =
                parentPage.replaceCurrent(this);
        parentPage.showTabs(parentPage.getTabs());

        // A new handler before the worker starts, so an abort during this run cancels this
        // launch's request.
        abortHandler = new HttpRequestTask(host);
        workerThread =
                new Thread(workTask);
        workerThread.start();

        // Waits for the worker and restores the page afterwards
        new Thread(this).start();
    }

    @Override
    public LinearLayout build(int id)
    {
        LinearLayout layout;
        // While running, the row becomes a centred progress bar with search and wait texts;
        // otherwise the saved style is put back and the normal row is built.
        if (state == 1)
        {
            // waitMessage, taken in launchSearch before this switch, is how the previous style
            // returns.
            setStyle("TA_WAIT");
            rowLayout = null;
            layoutId =
                    id;

            innerLayout = new LinearLayout(host.getTalnolorApp());
            innerLayout.setOrientation(LinearLayout.VERTICAL);
            innerLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            innerLayout.setId(id);
            final int resid = this.getBackgroundRes();
            if (resid != 0)
            {
                innerLayout.setBackgroundResource(resid);
            }
            LinearLayout hlayout = new LinearLayout(host.getTalnolorApp());
            hlayout.setGravity(Gravity.CENTER_VERTICAL);
            hlayout.setOrientation(LinearLayout.HORIZONTAL);

            hlayout.addView(ViewBuilder.createSmallProgressBar(host.getTalnolorApp()),
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
            hlayout.addView(
                    ViewBuilder.createTextViewWithAlignment(host.getTalnolorApp(), " " + Texts.getText("CR_SEARCH"), "BR",
                            false, getTextColor(), 10, getTextAlign()), new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            hlayout.addView(
                    ViewBuilder.createTextViewWithAlignment(host.getTalnolorApp(), "...", "PR", false, getTextColor(), 10,
                            getTextAlign()), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));

            hlayout.addView(ViewBuilder.createTextViewWithAlignment(host.getTalnolorApp(), Texts.getText("AW_MOMENT"), "PR", false,
                            getTextColor(), 10, getTextAlign()), new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            innerLayout.addView(hlayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.FILL_PARENT));

            leftArrow =
                    new ImageView(host.getTalnolorApp());
            leftArrow.setBackgroundResource(getLeftIconRes());
            if (hasRightIcon())
            {
                leftArrow.setVisibility(View.VISIBLE);
            }
            else
            {
                leftArrow.setVisibility(View.GONE);
            }


            rightArrow =
                    new ImageView(host.getTalnolorApp());
            rightArrow.setBackgroundResource(getRightIconRes());
            if (hasLeftIcon())
            {
                rightArrow.setVisibility(View.VISIBLE);
            }
            else
            {
                rightArrow.setVisibility(View.GONE);
            }

            layout = new LinearLayout(host.getTalnolorApp());
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(isGravityLeft() ? Gravity.LEFT : Gravity.RIGHT);
            layout.setId(id);
            // The outer layout stacks leftArrow, innerLayout and rightArrow vertically; widths
            // fill the parent only when fill-content is set.
            layout.addView(leftArrow, 0, new LinearLayout.LayoutParams(isFillContent() ? LinearLayout.LayoutParams.FILL_PARENT
                    : LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            layout.addView(innerLayout, new LinearLayout.LayoutParams(isFillContent() ? LinearLayout.LayoutParams.FILL_PARENT
                    : LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT));
            layout.addView(rightArrow, new LinearLayout.LayoutParams(isFillContent() ? LinearLayout.LayoutParams.FILL_PARENT
                    : LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            this.rowLayout = layout;
        }
        else
        {
            // waitMessage is null until the first launch, so a fresh row keeps its own style.
            if (waitMessage != null)
            {
                setStyle(waitMessage);
            }
            layout = super.build(id);
        }
        return layout;
    }

    @Override
    public void onCommand(Command c, TalnolorFragment current)
    {
        // Abort counts only while running: state 2 tells the waiter thread to run abortAction or
        // navigate away, and the menu item is removed at once. Any other command, or abort while
        // idle, goes to the saved listener.
        if (state == 1 && c == abortCommand)
        {

            state =
                    2;
            parentPage.removeMenuItem(abortCommand);

            abortHandler.cancel();
        }
        else
        {
            savedListener.onCommand(c, current);
        }
    }
    
    /**
     * Stores the action and sends abortCommand straight away, so a running task is cancelled; if
     * none runs, the command goes to the saved listener instead.
     */
    public void setAbortAction(Runnable abort)
    {
    	abortAction = abort;
    	onCommand(abortCommand, parentPage);
    }

    @Override
    public boolean isSelectable()
    {
        boolean selectable =
                super.isSelectable();
        // Not selectable while running.
        return
                state == 1 ? false : selectable;
    }

    @Override
    public void run()
    {
        try
        {
            // Blocks this helper thread, not the UI, until the worker ends; an interrupt is
            // treated as a cancel.
            if (workerThread != null)
            {
                workerThread.join();
            }
        }
        catch (InterruptedException ex)
        {
            state =
                    2;
            abortHandler.cancel();
        }

        // After a cancel, abortAction takes precedence over navigating to callback with code 9.
        if (state == 2)
        {
        	if (abortAction != null) 
        	{
        		abortAction.run();
        	}
        	else 
        	{
        		host.getTalnolorApp().navigateTo(callback, null, resultTitle, 9);
        	}
        }

        // The page is restored whether or not the task was cancelled.
        state =
                -1;
        parentPage.replaceCommands(savedCommands);
        parentPage.replaceCurrent(savedListener);
        parentPage.setLoading(false);
        parentPage.showTabs(parentPage.getTabs());
    }

    @Override
    public boolean isCancelled()
    {
        // True only between an abort and the end of run, which resets state to -1.
        return
                state == 2;
    }

    @Override
    public void setStatusText(String string)
    {}

    @Override
    public void onToggle(boolean flagValue,int type)
    {
        // Answer from the ConfirmScreen. False navigates to callback with code 9 and runs nothing.
        // True saves the "don't ask again" tick, launches, and navigates to the parent with code 7
        // and no callback.
        if (flagValue == false)
        {
            host.getTalnolorApp().navigateTo(callback, null, resultTitle, 9);
        }
        else
        {
            if (dialog.isDontAskAgain())
            {
                WaitDialog.setAskEnabled(host, false);
            }
            launchSearch();
            host.getTalnolorApp().navigateTo(parentPage, null, resultTitle, 7);
        }
    }

	@Override
	public HttpRequestTask getConnection() {
		return abortHandler;
	}

}
