/*
 * Edits the ticket profile held in a TariffProfileStore: a username, a password, a class and five
 * traveller slots, each with a type and a reduction. showStep builds the view for the current
 * step: an overview list, two SectionDialogs, a class list or a traveller list. onCommand receives
 * commands from this screen and from the dialogs, writes the choice into the store and calls
 * showStep to return to the overview. Leaving the overview with accept or back saves the store and
 * then, depending on the constructor and the url, exits the app, returns to the calling screen or
 * starts a WaitDialog for the ticket request. buildUrl turns the stored profile into query
 * parameters appended to the given url, and run opens that url.
 */
package de.talnolor.main;

import de.talnolor.android.dialog.ChoiceGroup;
import de.talnolor.android.dialog.DialogSection;
import de.talnolor.android.dialog.DialogSectionListener;
import de.talnolor.android.dialog.SectionDialog;
import de.talnolor.android.dialog.TextInputSection;
import de.talnolor.framework.ActionListener;
import de.talnolor.framework.AppContext;
import de.talnolor.framework.AppHelper;
import de.talnolor.framework.Command;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.framework.InputScreen;
import de.talnolor.framework.ListItem;
import de.talnolor.framework.WaitDialog;
import de.talnolor.framework.RadioOption;
import de.talnolor.framework.Texts;

import java.util.Vector;

/**
 * Profile screen for ticket profile settings.
 */
public class TicketProfileScreen extends InputScreen
    implements DialogSectionListener, ActionListener, PageListener, Runnable
    {

        /**
         * Holds one of the step constants below; onCommand dispatches on it, and showStep reads
         * its old value before replacing it.
         */
        private int step;
        /**
         * The zero-based slot edited in the traveller step, set from the overview row that was
         * chosen.
         */
        private int travellerIndex;
        private WaitDialog wapTask;

        private ListItem usernameField;
        private ListItem passwordField;
        private ListItem classField;
        /**
         * Filled afresh on each overview build; onCommand matches the current row against these
         * items by identity to find the slot.
         */
        private ListItem[] travellerFields;

        private TextInputSection usernameInput;
        private ChoiceGroup passwordChoice;
        private TextInputSection passwordInput;

        /**
         * Rebuilt in each traveller step and handed to every RadioOption as its group. onCommand
         * takes the first entry with a non-null tag as the chosen value.
         */
        private Vector travellerChoices;
        private Vector reductionChoices;

        /**
         * These strings serve both as Texts keys for the button labels and as the selection values
         * that onCommand compares with the current row.
         */
        private final String resetCommand = "RESET";
        private final String acceptCommand = "ACCEPT";

        private final int stepOverview   = 0;
        private final int stepUsername   = 1;
        private final int stepPassword   = 2;
        private final int stepClass      = 3;
        private final int stepTraveller  = 4;

        /**
         * The overview row that was current when the overview was left, so a rebuilt overview
         * opens at the same row; -1 shows the list from the top.
         */
        private int savedSelection = -1;

        /**
         * Holds the pending username, password, class and five traveller slots as strings. Both
         * constructors load it before the first showStep.
         */
        TariffProfileStore ticketSettings;

        /**
         * Creates a new user profile screen.
         */
        public TicketProfileScreen(AppContext con)
        {
            super(con);

            ticketSettings = new TariffProfileStore(talnolorContext);
            ticketSettings.load(false);

            setMenuListener(this);
            clearMenuItems();
            addMenuItem(okCommand);
            addMenuItem(backCommand);

            showStep(stepOverview, false);
            // Only this constructor sets the flag. When the overview is left, onCommand then ends
            // the app instead of navigating back or opening the ticket url.
            initialized = true;
        }

        /**
         * Field initializers run before either constructor body, so this false is already in place
         * when a constructor runs. The three-argument constructor leaves it false.
         */
        private boolean initialized = false;

        private String      wapUrl;
        private TalnolorFragment returnTarget;

        /**
         * Creates a new user profile screen (for use from WAP tariff
         * screens).
         *
         * @param con    the TalnolorContext
         * @param u      the wap url
         * @param tab    the screen to return to
         */
        public TicketProfileScreen(AppContext con, String u,
                                   TalnolorFragment tab)
        {
            super(con);
            // When the overview is left, a null or empty url makes onCommand navigate back to tab;
            // otherwise it builds and opens the ticket url.
            wapUrl = u;
            returnTarget = tab;

            setMenuListener(this);

            ticketSettings = new TariffProfileStore(talnolorContext);
            ticketSettings.load(false);

            addMenuItem(okCommand);
            addMenuItem(backCommand);

            // for step_overview do not show this screen:
            showStep(stepOverview, false);
        }

        private String wrapValue(String s)
        {
            // Null and empty strings both show as "< >", and "abc" shows as "< abc >".
            return (s==null || s.length()==0)? "< >" : "< "+s+" >";
        }

        private void showStep(int step, boolean forward)
        {
            // The row is recorded only when leaving the overview, so returning from a sub-step
            // restores it. A reset rebuild also records it, because it starts from the overview.
            if (this.step==stepOverview)
            {
                savedSelection = getSelectedIndex();
            }
            this.step = step;
            if (this.step == stepOverview)
            {
                interactive = true;

                setSingleTab(new ListItem(talnolorContext, TalnolorApp.sharedState,
                                          Texts.getText("TICKET_ENTER_PROFILE")));

                Vector optionList = new Vector();
                ListItem opt_0 = new ListItem(talnolorContext,
                                              Texts.getText("TICKET_PROFILE_DECSR"));
                opt_0.setExpandText(true);
                opt_0.setSelection("no select");
                optionList.addElement(opt_0);
                usernameField =
                    new ListItem(talnolorContext,
                                 Texts.getText("TICKET_USERNAME"),
                                 wrapValue(ticketSettings.getPendingFilter()));
                // The stored password never reaches the label; a fixed mask only marks that one
                // exists.
                String devPassword =
                    (ticketSettings.getPendingHash().length() > 0)?
                        "********" : "";
                passwordField =
                    new ListItem(talnolorContext,
                                 Texts.getText("TICKET_PASSWORD"),
                                 wrapValue(devPassword));
                // The label key is built from the stored class value, so class "2" looks up
                // "TICKET_CLASS_2".
                classField =
                    new ListItem(talnolorContext, Texts.getText("TICKET_CLASS"),
                                 wrapValue(Texts.getText("TICKET_CLASS_"+
                                        ticketSettings.getVersion())));
                optionList.addElement(classField);
                // There are always five traveller slots. The same count of 5 is used in onCommand's
                // compaction loop and in buildUrl, so all three must change together.
                travellerFields = new ListItem[5];

                for(int i=0; i<5; i++)
                {
                    // Primary tag "0" marks an empty slot, which shows as "< >". Any other tag
                    // gives a label that combines the traveller type and reduction texts, both
                    // looked up by the stored tags.
                    String text = ticketSettings.getPrimaryTag(i).equals("0")?
                        "" : "1 " + Texts.getText("TICKET_TRAVELLER_TYPE_" +
                                      ticketSettings.getPrimaryTag(i)) + ", " +
                             Texts.getText("TICKET_REDUCTION_" +
                                      ticketSettings.getSecondaryTag(i));

                    travellerFields[i] =
                        new ListItem(talnolorContext, i+1+". "+
                                     Texts.getText("TICKET_TRAVELLER"),
                                     wrapValue(text));
                    optionList.addElement(travellerFields[i]);
                }

                ListItem nextButton = new ListItem(talnolorContext,
                                                 Texts.getText(acceptCommand));
                nextButton.setStyle("TA_NEXT");
                nextButton.setSelection(acceptCommand);
                optionList.addElement(nextButton);

                ListItem resetButton = new ListItem(talnolorContext,
                                                  Texts.getText(resetCommand));
                resetButton.applyStyle("TA_BUTTON_RESET", false);
                resetButton.setSelection(resetCommand);
                optionList.addElement(resetButton);


                ListItem[] items = new ListItem[optionList.size()];
                optionList.copyInto(items);
                // If a row was saved, the rebuilt list opens at that row instead of at the top.
                if (savedSelection >= 0)
                {
                    showTabsAt(items, savedSelection);
                }
                else
                {
                    showTabs(items);
                }
                // Only a forward move pushes the screen onto the current stack.
                if (forward)
                    talnolorContext.getTalnolorApp().navigateInCurrentStack(this, null, 7);
            }
            else if (this.step == stepUsername)
            {
                SectionDialog dlg =
                    new SectionDialog(talnolorContext,
                                      Texts.getText("TICKET_USERNAME"));
                dlg.addTextField(Texts.getText("TICKET_LOGIN_HINT") + " " +
                                 Texts.getText("TICKET_USERNAME_HINT"));
                // The field starts with the stored username, so it can be edited rather than
                // retyped.
                usernameInput = new TextInputSection(talnolorContext, "",
                                                     ticketSettings.getPendingFilter(), 40, 0);
                dlg.addSection(usernameInput);
                dlg.addMenuItem(okCommand);
                dlg.addMenuItem(backCommand);
                // The dialog reports its ok and back commands here. Because step is already the
                // username step, onCommand then stores or discards the text.
                dlg.setMenuListener(this);
                if (forward)
                    talnolorContext.getTalnolorApp().navigateInCurrentStack(dlg, this, 7);
            }
            else if (this.step == stepPassword)
            {
                SectionDialog dlg =
                    new SectionDialog(talnolorContext,
                                      Texts.getText("TICKET_PASSWORD"));
                dlg.addTextField(Texts.getText("TICKET_LOGIN_HINT"));
                passwordChoice = new ChoiceGroup(talnolorContext, "",
                                                 2,
                                                 new String[] { Texts.getText("TICKET_PASSWD_CLEARTXT") },
                                                 null);
                dlg.addSection(passwordChoice);
                // The input starts empty rather than holding the stored password. It uses the same
                // mode that onSectionChanged chooses while the checkbox is unticked.
                passwordInput = new TextInputSection(talnolorContext, "", "", 40,
                                                     65536);
                dlg.addSection(passwordInput);
                dlg.addMenuItem(okCommand);
                dlg.addMenuItem(backCommand);
                dlg.setMenuListener(this);
                // Registering as section listener lets onSectionChanged react when the checkbox
                // changes.
                dlg.setListener(this);
                if (forward)
                    talnolorContext.getTalnolorApp().navigateInCurrentStack(dlg, this, 7);
            }
            else if (this.step == stepClass)
            {
                interactive = true;
                setSingleTab(new ListItem(talnolorContext, TalnolorApp.sharedState,
                                          Texts.getText("TICKET_CLASS")));
                // The list index maps to the class value: index 0 is class 1 and index 1 is class
                // 2. onCommand stores getSelectedIndex()+1.
                showTabs(new ListItem[] {
                            new ListItem(talnolorContext,
                                         Texts.getText("TICKET_CLASS_1")),
                            new ListItem(talnolorContext,
                                         Texts.getText("TICKET_CLASS_2")) });
                if (forward)
                    talnolorContext.getTalnolorApp().navigateInCurrentStack(this, null, 7);
            }
            else if (this.step == stepTraveller)
            {
                interactive = false;
                setSingleTab(new ListItem(talnolorContext, TalnolorApp.sharedState,
                    (travellerIndex + 1) + ". " + Texts.getText("Reisender")));
                Vector optionList = new Vector();

                travellerChoices = new Vector();
                // The first slot offers only type "1", already selected. The other slots offer
                // types 0 to 3 with the stored one selected, and "0" is the value that the
                // overview and the compaction treat as an empty slot.
                if(travellerIndex==0)
                {
                    RadioOption opt_0 =
                        new RadioOption(talnolorContext,
                                        Texts.getText("TICKET_TRAVELLER_TYPE_1"),
                                        "", "1", "1",
                                        travellerChoices);
                    opt_0.applyStyle("TA_DEF", false);
                    optionList.addElement(opt_0);
                }
                else
                {
                    for(int i=0; i<4; i++)
                    {
                        RadioOption opt_0 =
                            new RadioOption(talnolorContext,
                                            Texts.getText(
                                                    "TICKET_TRAVELLER_TYPE_"+i),
                                            "", i+"",
                                            ticketSettings.getPrimaryTag(travellerIndex),
                                            travellerChoices);
                        opt_0.applyStyle("TA_DEF", false);
                        optionList.addElement(opt_0);
                    }
                }
                ListItem opt_0 =
                    new ListItem(talnolorContext, "");
                opt_0.setSelection("no select");
                opt_0.setStyle("TA_SEPARATOR");
                optionList.addElement(opt_0);
                reductionChoices = new Vector();
                // Reductions 0 to 4 are offered for every slot, with the stored reduction
                // selected.
                for(int i=0; i<5; i++)
                {
                    RadioOption opt_1 =
                        new RadioOption(talnolorContext,
                                        Texts.getText("TICKET_REDUCTION_"+i),
                                        "", i+"",
                                        ticketSettings.getSecondaryTag(travellerIndex),
                                        reductionChoices);
                    opt_1.applyStyle("TA_DEF", true);
                    optionList.addElement(opt_1);
                }

                ListItem nextButton = new ListItem(talnolorContext,
                                                 Texts.getText(acceptCommand));
                nextButton.setStyle("TA_NEXT");
                nextButton.setSelection(acceptCommand);
                optionList.addElement(nextButton);

                ListItem[] items = new ListItem[optionList.size()];
                optionList.copyInto(items);
                // scroll to top
                scrollToTop();
                showTabs(items);
                if (forward)
                    talnolorContext.getTalnolorApp().navigateInCurrentStack(this, null, 7);
            }
        }

        @Override
        public void onSectionChanged(DialogSection sec)
        {
            if (sec == passwordChoice)
            {
                // The array is sized to the option count so that fillChecked has a place for each
                // option.
                boolean[] b = new boolean[passwordChoice.getCount()];
                // show the password in clear text when the checkbox is ticked
                passwordInput.setInputMode(
                                passwordChoice.fillChecked(b)>0?
                                    0 :
                                    65536 );
            }
        }

        @Override
        public void onCommand(Command command, TalnolorFragment frame)
        {
            ListItem currentTab = getCurrentTab();
            if (step == stepOverview)
            {
                // With no current row, neither the ok branches nor the leave block run, so back is
                // ignored until a row exists.
                if (currentTab != null)
                {
                    if (command == okCommand)
                    {
                        // Reset reloads the store with load(true) and redraws the overview. This
                        // row's selection is not the accept value, so the leave block below does
                        // not also run.
                        if (resetCommand.equals(currentTab.getSelection()))
                        {
                            ticketSettings.load(true);
                            showStep(stepOverview, true);
                        }
                        else if (currentTab == usernameField)
                        {
                            showStep(stepUsername, true);
                        }
                        else if (currentTab == passwordField)
                        {
                            showStep(stepPassword, true);
                        }
                        else if (currentTab == classField)
                        {
                            showStep(stepClass, true);
                        }
                        else
                        {
                            // Rows are matched by identity, and only one entry can match because
                            // each slot has its own item.
                            for(int i=0; i<travellerFields.length; i++)
                                if (currentTab == travellerFields[i])
                                {
                                    travellerIndex = i;
                                    showStep(stepTraveller, true);
                                }
                        }
                    }


               // Both accept and back save the store before leaving. If the screen was opened with
               // the one-argument constructor, the app exits. Otherwise an empty url returns to
               // returnTarget, and a non-empty url starts the request that opens it.
               if ((command == okCommand && currentTab != null && acceptCommand.equals(currentTab.getSelection()))
                       || command == backCommand)
                   {
                       ticketSettings.save();
                       if (initialized)
                       {
                           talnolorContext.getTalnolorApp().exit();
                       }
                       else if (wapUrl == null || wapUrl.length()==0)
                       {
                           talnolorContext.getTalnolorApp().navigateInCurrentStack(returnTarget, this, 9);
                       }
                       else
                       {
                           startWapRequest();
                       }
                    }
                }
            }
            else if (step == stepUsername)
            {
                if (command == okCommand)
                {
                    // Ok stores the text, while back returns without changing the store.
                    ticketSettings.setPendingFilter(usernameInput.getText());
                    showStep(stepOverview, true);
                }
                else if (command == backCommand)
                {
                    showStep(stepOverview, true);
                }
            }
            else if (step == stepPassword)
            {
                if (command == okCommand)
                {
                    // The entered text is stored through setPendingHash exactly as typed.
                    ticketSettings.setPendingHash(passwordInput.getText());
                    showStep(stepOverview, true);
                }
                else if (command == backCommand)
                {
                    showStep(stepOverview, true);
                }
            }
            else if (step == stepClass)
            {
                if (command == okCommand)
                {
                    // A negative index means no row is selected, so the class stays as it was;
                    // index 1 is stored as "2".
                    if (getSelectedIndex()>=0)
                    {
                        ticketSettings.setVersion((getSelectedIndex()+1)+"");
                    }
                    showStep(stepOverview, true);
                }
                else if (command == backCommand)
                {
                    showStep(stepOverview, true);
                }
            }
            else if (step == stepTraveller)
            {
                // Unlike the other steps, back here also keeps the radio choices. Ok counts only
                // while the accept row is current, so ok on an option row does nothing in this
                // branch.
                if ((command == okCommand && currentTab != null && acceptCommand.equals(currentTab.getSelection()))
                        || command == backCommand)
                {
                    // Takes the first choice with a non-null tag; if none has one, the stored
                    // value stays as it was.
                    for(int i=0; i<travellerChoices.size(); i++)
                    {
                        if (((ListItem)travellerChoices.elementAt(i)).getTag() != null)
                        {
                            ticketSettings.setPrimaryTag(travellerIndex,
                                        ((ListItem)travellerChoices.elementAt(i)).getTag().toString());
                            break;
                        }
                    }
                    for(int i=0; i<reductionChoices.size(); i++)
                    {
                        if (((ListItem)reductionChoices.elementAt(i)).getTag() != null)
                        {
                            ticketSettings.trySetSecondaryTag(travellerIndex,
                                        ((ListItem)reductionChoices.elementAt(i)).getTag().toString());
                            break;
                        }
                    }
                    // move empty traveller slots to the end
                    for(int i=1; i<5; i++)
                    {
                        // Slot 0 is never moved. Each empty slot i pulls in the next filled slot
                        // after it, and that slot is then cleared, so tags 1,0,0,2,3 become
                        // 1,2,0,0,3 and then 1,2,3,0,0.
                        for(int j=i+1; j<5; j++)
                            if (ticketSettings.getPrimaryTag(i).equals("0") &&
                                    !ticketSettings.getPrimaryTag(j).equals("0"))
                            {
                                ticketSettings.setPrimaryTag(i, ticketSettings.getPrimaryTag(j));
                                ticketSettings.trySetSecondaryTag(i, ticketSettings.getSecondaryTag(j));
                                ticketSettings.setPrimaryTag(j, "0");
                                ticketSettings.trySetSecondaryTag(j,  "0");
                            }
                    }
                    showStep(stepOverview, true);
                }
            }
        }

        /**
         * Steps back as the back command does, from a sub-step to the overview.
         */
        public void showPrevious()
        {
            // From the overview this also saves and leaves when a row is current, because back is
            // handled there the same way as accept.
            onCommand(backCommand, this);
        }

        public void startWapRequest()
        {
            // The screen is passed twice as a listener argument to a WaitDialog, which
            // dispatchAction then starts. The run method below is this class's code for building
            // and opening the url.
            wapTask = new WaitDialog(this.talnolorContext,
                                       Texts.getText("CMD_WAP"),
                                       this, this,
                                       1);
            talnolorContext.getTalnolorApp().dispatchAction(wapTask);
        }

        public String buildUrl(boolean reveal)
        {
          int realtraveller = 0;
          // Parameters are appended to wapUrl with no separator added, so any '?' must already be
          // part of wapUrl. Every parameter ends with '&', including the last one.
          String url = wapUrl;
          StringBuffer params = new StringBuffer();

          params.append(talnolorContext.getController().getConfig("URL_TICKET_KL")+
                        "=" +
                        ticketSettings.getVersion() + "&");
          params.append(talnolorContext.getController().getConfig("URL_TICKET_ENTRYPOINT")+"=");
          // The entry-point value depends on whether the return target is a ConnectionOverview.
          if (returnTarget instanceof ConnectionOverview)
              params.append(talnolorContext.getController().getConfig("URL_TICKET_ENTRY_OVERVIEW"));
          else
              params.append(talnolorContext.getController().getConfig("URL_TICKET_ENTRY_DETAILS"));
          params.append('&');
          // realtraveller numbers only the filled slots, so slot tags 1,0,2 produce the suffixes
          // .1 and .2 with no gap. Tag 1 sends E, 2 sends K and 3 sends B, and any other non-zero
          // tag leaves the type value empty.
          for(int i=0; i<5; i++)
              if (!ticketSettings.getPrimaryTag(i).equals("0"))
              {
                  realtraveller++;
                  params.append(talnolorContext.getController().getConfig("URL_TICKET_ERM")+
                                "."+realtraveller+"=" +
                                ticketSettings.getSecondaryTag(i) + "&");
                  params.append(talnolorContext.getController().getConfig("URL_TICKET_RTYPE")+"."+realtraveller+"=");
                  if (ticketSettings.getPrimaryTag(i).equals("1"))
                      params.append('E');
                  else if (ticketSettings.getPrimaryTag(i).equals("2"))
                      params.append('K');
                  else if (ticketSettings.getPrimaryTag(i).equals("3"))
                      params.append('B');
                  params.append('&');
              }

          // The username is sent only when it is non-empty, and it is encoded with
          // ConfigResolver.encode.
          if (ticketSettings.getPendingFilter().length()>0)
              params.append(talnolorContext.getController().getConfig("URL_TICKET_USERNAME")+
                            "=" +
                            ConfigResolver.encode(ticketSettings.getPendingFilter()) + "&");
          if(reveal)
          {
              if (ticketSettings.getPendingHash().length()>0)
              {
                params.append(talnolorContext.getController().getConfig("URL_TICKET_PASSWORD")+
                              "=" +
                              ConfigResolver.encode(ticketSettings.getPendingHash()) + "&");
                if (url.startsWith("http://"))
                    url = "https://" + url.substring("http://".length());
              }
          }
          return url + params.toString();
        }

        @Override
        public void run()
        {
            // The url, including any stored password, is built before navigating away.
            String fullurl = buildUrl(true);
            // Navigates back before opening the built url. If AppHelper.openUrl
            // returns true, the app then closes.
            talnolorContext.getTalnolorApp().navigateInCurrentStack(returnTarget, returnTarget, 9);
            if (AppHelper.openUrl(talnolorContext,
                                          fullurl))
                talnolorContext.getTalnolorApp().exit();
        }

        @Override
        public void onPageChanged(int newPage)
        {
            // Page 0 shows this screen and page 1 returns to returnTarget; other pages change
            // nothing.
            if (newPage == 0)
                talnolorContext.getTalnolorApp().navigateInCurrentStack(this, this, 9);
            if (newPage == 1)
                talnolorContext.getTalnolorApp().navigateInCurrentStack(returnTarget, returnTarget, 9);
        }
    }
