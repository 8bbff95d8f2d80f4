/*
 * Builds and runs the user interface of a slide presentation room, in one of two roles chosen by
 * the inherited presenter flag: a presenter view with slide, chat, seating, question, recording
 * and cycling controls, or an audience view. init creates the media client when one is available,
 * initParts registers the shared parts under fixed names, and loadLayout wires the role's layout
 * maps to those parts, so it depends on the fields initParts fills. Button and AWT events either
 * act at once under the eventQueue lock or enqueue one of two wakeups, and wakeup later builds the
 * controls window or the set-info frame. Fields used by only one role stay null in the other, so
 * most handlers test for null before use. onStopped releases the windows and clears their fields
 * so the next request builds them again.
 */
package solvovio.apps.annotation;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Window;
import java.io.PrintStream;
import java.util.Observable;
import java.util.Observer;

import solvovio.apps.chatparts.ChatEvent;
import solvovio.apps.chatparts.ChatEventListener;
import solvovio.apps.chatparts.ChatGroupC;
import solvovio.apps.chatparts.ChatNamesPanel;
import solvovio.apps.chatparts.ChatTextPanel;
import solvovio.apps.chatparts.OccupantC;
import solvovio.apps.chatparts.PrivateChatManagerC;
import solvovio.apps.chatparts.RichChatArea;
import solvovio.awt.ColorLabel;
import solvovio.awt.ColorPanel;
import solvovio.awt.IButton;
import solvovio.awt.ILabel;
import solvovio.awt.ITabPanel;
import solvovio.awt.LMMediaFactory;
import solvovio.awt.LayoutException;
import solvovio.awt.LayoutMap;
import solvovio.awt.PWDialog;
import solvovio.awt.PWFrame;
import solvovio.awt.PWImage;
import solvovio.media.Client;
import solvovio.media.Microphone;
import solvovio.media.Speaker;
import solvovio.parts.ArrayCEvent;
import solvovio.parts.ButtonC;
import solvovio.parts.ITabEnabler;
import solvovio.parts.IntC;
import solvovio.parts.ListC;
import solvovio.parts.PWExposer;
import solvovio.parts.PWFlipper;
import solvovio.parts.PWIButton;
import solvovio.parts.StringC;
import solvovio.parts.StringCEvent;
import solvovio.parts.StringCListener;
import solvovio.pod.TCBMsgQueue;
import solvovio.pod.WakeupMsg;
import solvovio.rpc.DistObject;
import solvovio.rpc.Proxy;
import solvovio.util.ResourceManager;

/**
 * Acts as the listener for the seating parts, occupant chat events, QnA, audio quality, the
 * recorder and the two auditorium tags, and as a GroupMovable that passes seat moves to the
 * server.
 */
public class SlideViewerApplet extends AuditoriumControls
  implements SeatingCListener, ChatEventListener, Observer, 
             GroupMovable, AudioQoSListener, QnAEventListener, RecorderCListener,
             StringCListener {

    /**
     * Stays null when Client.isAvailable() is false in init; client-side audio visibility and the
     * QoS mood reset in cNewChatGroup both test it.
     */
    private Client client;
    private ChatGroupC auditoriumChat;
    private OccupantC occupant;
    /**
     * Each IntC here is made by createIntC under the name passed in initParts. They drive card
     * flippers, exposers, tab enablers and checkbox groups in both layouts.
     */
    private IntC audioCountState;
    /**
     * Created only for the audience in initParts, so it is null on the presenter side.
     */
    private IntC autoSlideShowState;
    private IntC audioVisibleState;
    private IntC audioEnabledState;
    private IntC audienceChatState;
    private IntC reviewSlidesState;
    private IntC seatingChartState;
    private IntC questionsState;
    private IntC presNotesState;
    private IntC needPresNotesState;

    private QuestionC audienceQuestion; // private to audience
    private QuestionManagerC questionManager; // private to presenter

    private StringC audTagAText;//for creating new audTagA
    private StringC audTagPText;//for creating new audTagP

    /**
     * Presenter-only buttons; createAudTagEditors binds each to a PWIButton and a ButtonTextField
     * in the set-info frame.
     */
    private ButtonC setAudTagAButton;
    private ButtonC setAudTagPButton;

    private PrivateChatManagerC privateChatManager;
    /**
     * Replaced by cNewChatGroup, which rebinds the row chat panels; an identical group is ignored
     * there.
     */
    private ChatGroupC currentChatGroup;
    /**
     * Both seating parts report to this object; a SELECTION event from either one triggers
     * syncSeatMemberLists.
     */
    private SeatingC seating;
    private SeatingC qosSeating;
    private ListC memberList;
    private ListC qosMemberList;
    private QnADOC qnaDoc;
    private RecorderC recorder;

    /**
     * wakeup matches messages by identity; the data field of controlsWakeup carries the tab name
     * to select, or null.
     */
    private WakeupMsg controlsWakeup;
    private WakeupMsg setInfoWakeup;

    private ResourceManager   resourceManager;
    private Speaker roomSpeaker;

    private Component setNameButton;
    private Component configureAudioButton;

    /**
     * Set by createSlideList and then asked by dialogShowing whether one of its dialogs is open.
     */
    private SlideListViewer slideListPanel;

    private ChatNamesPanel rowNamesPanel;
    private ChatTextPanel rowTextPanel;

    // audience 
    private PWDialog seatingDialog;
    private Component auxComponent; 
    private Component auxComponent2;
    private Container showInfoCard;
    private Container qnaCard;

    // owner branding
    private ILabel brandLabel;

    /**
     * Card names handed to PWFlipper together with an IntC; "hide" is at index 0 and "show" at
     * index 1.
     */
    private final static String[] flipStates = { "hide", "show" };
    /**
     * a basic microphone for using as audio source
     */
    private Microphone microphone;

    // presenter only
    private ChatTextPanel chatTextPanel;
    private QuestionManagerPanel questionManagerPanel;
    private TabButton slidesTab;
    private TabButton audienceTab;
    private TabButton questionsTab;
    private TabButton controlsButton;
    private TabButton chatButton;
    private ITabPanel presenterTabs;
    private IButton uploadButton;
    private IButton slideListUploadButton;
    private SlideRecordPanel recordPanel;
    private SlideCyclePanel cyclePanel;
    private IButton clearPresNotesButton;
    private IButton setInfoButton;
    private PWFrame setInfoFrame;
    private Container currentA;
    private Container currentP;
    private Container seatingChartCard;
    private Container seatingControlsCard;
    private Container presNotesCard;
    private Container qnaControlsCard;
    private Component recordLabel;
    private Component recordControls;
    private Component reviewSlidesButton;
    private RichChatArea richChatArea;
    private QnATextArea qnaTextArea;
    private QuestionPanel questionPanel;

    private Component changeRowButton;
    private Container presPanel;
    private ITabPanel audienceTabs;
    private Container reviewSlidesCard;
    private AVStats avStats;
    private Component accessoriesRoot;
    private PWFrame accessoriesFrame;
    private ColorLabel userNameLabel;
    private PWDialog recordingDialog;
    private PWDialog cycleDialog;

    /**
     * Root of the "mainLayout.cards" map; loadLayout adds the role layout under the card "show",
     * and setInteractive flips between "show" and "hide".
     */
    Container primaryPanel;
    Container secondaryPanel;

    /**
     * Card names "F" and "T" at index 0 and 1, used for client-audio visibility, server-audio
     * flipping and the presentation panel.
     */
    private static final String[] flagStates = { "F", "T" };// for lack of BooleanC

    /**
     * super.initParts runs first, and each part is registered under a fixed name before any
     * listener that needs it is attached.
     */
    void initParts() {
      if (debug) {
        debugLog("createParts: starting");
      }
      super.initParts();

      // The occupant reports user-name changes to chatEvent, which keeps userNameLabel current.
      registerObject("self", occupant = new OccupantC(client));
      occupant.addChatEventListener(this);

      registerObject("memberList", memberList = new ListC());
      registerObject("qosmemberList", qosMemberList = new ListC());
      registerObject("seats", seating = new SeatingC());
      seating.addSeatingCListener(this);
      registerObject("qoseats", qosSeating = new SeatingC());
      qosSeating.addSeatingCListener(this);
      // Gives the main seating part a reference to the QoS seating part.
      seating.noteQoseats(qosSeating);
      registerObject("qna", qnaDoc = new QnADOC());
      audioVisibleState = createIntC("audioVisible");
      audioEnabledState = createIntC("audioEnabled");
      audioCountState = createIntC("audioCount");
      audienceChatState = createIntC("audienceChatState");
      reviewSlidesState = createIntC("reviewSlidesState");
      seatingChartState = createIntC("seatingChartState");
      questionsState = createIntC("questionsState");
      presNotesState = createIntC("presNotesState");
      needPresNotesState = createIntC("needPresNotes");
      // AVStats exists only when the client reports audio, so loadLayout guards its threshold
      // setup with a null check.
      if (client != null && client.isAudioAvailable()) {
	avStats = new AVStats(msgQueue(), client, this);
      }

      registerObject("pcm", privateChatManager = new PrivateChatManagerC(client));
      registerObject("auditorium", auditoriumChat = new ChatGroupC(client));

      // Presenter and audience parts are mutually exclusive: questionManager, recorder and the tag
      // editors are null for the audience, and audienceQuestion and autoSlideShowState are null
      // for the presenter.
      if (presenter) {
	registerObject("questionManager", questionManager = 
		       new QuestionManagerC(client));
	registerObject("recorder", recorder = new RecorderC());
	recorder.addRecorderCListener(this);
        audTagAText = createStringC("newAudTagA");
        audTagPText = createStringC("newAudTagP");
	registerObject("setAudTagA", setAudTagAButton = new ButtonC());
	registerObject("setAudTagP", setAudTagPButton = new ButtonC());
      }
      else { //audience only
        registerObject("question", audienceQuestion = new QuestionC(client));
	autoSlideShowState = createIntC("autoSlideShow"); 
      }
      // Both wakeups are created here, so action handlers that enqueue them are only usable after
      // initParts.
      controlsWakeup = newWakeup();
      setInfoWakeup = newWakeup();

    }

    /**
     * recorder is non-null only when presenter is set, the same condition used when it is created
     * and the listener added in initParts.
     */
    protected void finalize() {
       if (presenter) {
         recorder.removeRecorderCListener(this);
       }
    }

    /**
     * Applies the same card name, "show" for true and "hide" for false, to the primary panel, the
     * root container, the secondary panel and the web-confirm cards.
     */
    void setInteractive(boolean v) {
       String state = v ? "show" : "hide";
       showCard(primaryPanel, state);
       showCard(rootContainer, state);
       showCard(secondaryPanel, state);
       showCard(webConfirmCards, state);
    }

    /**
     * here's where the layout work happens
     */

    void loadLayout(ResourceManager rm) throws LayoutException {
      // Progress goes to 16 for a presenter and 35 for the audience here, then to 40 or 85 after
      // the main map is loaded.
      setProgress("getImages", presenter ? 16 : 35);
      if (debug) {
        debugLog("createMainPanel: starting");
      }
      super.loadLayout(rm);
      showHome = rm.getBoolean("showSlidePanelBeforeEveryWebSlide", false);

      resourceManager = rm;  

      // The resource values replace the 0.02 and 0.1 defaults only when present; if either is not
      // a number, the NumberFormatException skips setAVColorThresholds entirely.
      if (avStats != null) {
	try {
	  float y = rm.getFloat("QoSthreshY", 0.02f);
	  float r = rm.getFloat("QoSthreshR", 0.1f);

	  avStats.setAVColorThresholds(y, r);
	}
	catch (NumberFormatException ignore) {
	}
      }

      // The root of this map becomes both the content component and primaryPanel, and the role
      // layout is added to it as a card further down.
      LayoutMap layoutMap = new LayoutMap(rm,
					 "mainLayout.cards");
      messageArea = LayoutFactory.createMsgArea(layoutMap, "hideMsg");
      makeLoginButton(layoutMap, "setName");
      if (presenter) {
        setProgress("preImages", 40);
      }
      else {
	setProgress("getLayout", 85);
      }
      this.contentComponent = this.primaryPanel = (Container)layoutMap.getRoot();

      //  presenter => 
      // load primary, secondary, slideLayout layouts,
      //  and webConfirm

      // audience =>
      // create primary - audienceLayout
      // create slideLayout
       
      LayoutMap primaryLayoutMap;
      LayoutMap secondaryLayoutMap;
      LayoutMap slideLayoutMap;
      LayoutMap webConfirmLayoutMap;
      // A presenter loads four maps and the audience two; secondary and web-confirm maps are null
      // for the audience, so every later use of them is inside a presenter test.
      if (presenter) {
        primaryLayoutMap = new LayoutMap(rm, "presenter.mainLayout");
        secondaryLayoutMap = new LayoutMap(rm, "presenter.secondaryLayout");
        slideLayoutMap = new LayoutMap(rm, "presenter.slideLayout");
	webConfirmLayoutMap = new LayoutMap(rm, "presenter.webConfirmLayout");
      }
      else {
        primaryLayoutMap = new LayoutMap(rm, "audience.mainLayout");
	secondaryLayoutMap = null;
        slideLayoutMap = new LayoutMap(rm, "audience.slideLayout");
	webConfirmLayoutMap = null;
      }
      if (debug) {
        debugLog("createMainPanel: created LayoutMaps");
      }

      // Widgets are installed into the role map before buildLayout and setupWebConfirm handle the
      // slide and web-confirm maps.
      if (presenter) {
	 this.installPresenterWidgets(primaryLayoutMap, secondaryLayoutMap);
         buildLayout(slideLayoutMap);  
         setupWebConfirm(webConfirmLayoutMap);
      }
      else {
	 this.installAudienceWidgets(primaryLayoutMap);
         buildLayout(slideLayoutMap); 
      }
      if (debug) {
        debugLog("createMainPanel: installed widgets");
      }
      // The cast is to ILabel; if the layout has no ownerBrand entry, brandLabel stays null and
      // setOwnerBrandImage does nothing.
      brandLabel = (ILabel)primaryLayoutMap.get("ownerBrand");
      primaryPanel.add("show", primaryLayoutMap.getRoot());

      // The primary panel is added and validated only when haveStandIn() returns false.
      if (!haveStandIn()) {
       this.add("Center", primaryPanel);
       this.validate(); 
      }
      // Only the presenter has a secondary panel, which is wrapped into secondaryDonorComponent
      // with PWPanel.create.
      if (presenter) {
        secondaryPanel = (Container)secondaryLayoutMap.getRoot();
        secondaryDonorComponent = PWPanel.create(this, secondaryPanel);
	webConfirmChoose = (Container)(webConfirmLayoutMap.get("webConfirmChoose"));
	webConfirmCards = (Container)webConfirmLayoutMap.getRoot();
      }
      if (debug) {
        ColorPanel.printStats(this, "primary controls");
        if (presenter) {
          ColorPanel.printStats(secondaryDonorComponent, "secondary controls");
          ColorPanel.printStats(webConfirmCards, "webConfirm controls");
        }
        ColorPanel.printStats(primaryDonorComponent, "slide area");
      }
      // Listening to both tags lets stringChanged refresh the info cards; updateInfoVisibility
      // then sets their first state.
      auditoriumTagC.addStringCListener(this);
      auditoriumTag.addStringCListener(this);
      updateInfoVisibility();
    }  

    /**
     * Does nothing until loadLayout has found an ownerBrand label.
     */
    public void setOwnerBrandImage(PWImage image) {
      if (brandLabel != null) {
        brandLabel.setImage(image);
      }
    }

    /**
     * rowNamesPanel is created only while loadLayout installs widgets, so calling this earlier
     * dereferences null.
     */
    public void setOwnerBrandName(String name) {
      super.setOwnerBrandName(name);
      rowNamesPanel.setOwnerBrandName(name);
    }

    /**
     * When no client is available, client stays null and the media factory is still registered,
     * given that null client.
     */
    public void init() {
	if (debug) {
          debugTrace("init: starting", true);
        }
	super.init();
	if(Client.isAvailable()) {
	  client = new Client(eventQueue);
	}
	LayoutMap.addFactory(new LMMediaFactory(client));
	if (debug) {
          debugLog("init: client = "+client);
        }
    }

    /**
     * The client is disposed before the superclass tears down.
     */
    public void destroy() {
	
	if(client!=null) {
	    client.dispose();
	}
	super.destroy();
    }  

    /**
     * Only the class name "newGroup" is handled here, producing a ChatGroupC bound to this client;
     * every other name goes to the superclass.
     */
    public DistObject rpcConnect(String classname, Proxy proxy) {
	if (debug) {
          debugLog("rpcConnect: " + classname);
        }
        if (classname.equals("newGroup")) {
            return new ChatGroupC(client);
        }
	return super.rpcConnect(classname, proxy);
    }

    /**
     * Runs the deferred work queued by action handlers; the controls message carries the tab name
     * in its data field.
     */
    public void wakeup(WakeupMsg msg) {
	if(msg == controlsWakeup) {
	    showControlsWindow((String)msg.data);
	} else if(msg == setInfoWakeup) {
	    showSetInfoDialog();
	} else {
	    super.wakeup(msg);
	}
    }

    /**
     * Replaces the layout entry with a SlideListViewer built from that entry's resources and
     * remembers it for dialogShowing.
     */
    private void createSlideList(LayoutMap layoutMap, String name) // interactive
         throws LayoutException {
	SlideListViewer slplist = 
		new SlideListViewer(layoutMap.getRM(name),
	                            presenter, this, slideManager);
        layoutMap.put(name, slplist);
	slideListPanel = slplist;
    }
    /* install current client audio visibility
     */
   private void setClientAudioVisibility(LayoutMap layoutMap, String name) // interactive
         throws LayoutException {
      // Shows card "T" when a client exists and "F" when it is null.
      Container cont = (Container)layoutMap.get(name);
      this.showCard(cont, flagStates[(client==null) ? 0 : 1]);
    }
   
    /**
     * The container flips between cards "F" and "T" as audioEnabledState changes.
     */
    private void createServerAudio(LayoutMap layoutMap, String name) // interactive
         throws LayoutException {
      Container cont = (Container)layoutMap.get(name);
      new PWFlipper(cont, flagStates, audioEnabledState);
    }

    /**
     *
     *  matches name1 and name2 on state audioEnabledState
     */
    private void createAudioExposers(LayoutMap layoutMap, String name1, String name2) // server or client
         throws LayoutException {
      // Both components are exposed according to audioEnabledState.
      new PWExposer(layoutMap.get(name1), layoutMap.get(name2), audioEnabledState);
    }


    /**
     * Initial text comes from the occupant; chatEvent updates it on later name changes.
     */
    private void createUserNameLabel(LayoutMap layoutMap, String name) // interactive
         throws LayoutException {
      userNameLabel = LayoutFactory.createColorLabel(layoutMap, name);
      userNameLabel.setText(occupant.getUserName());
    }

    /**
     * Like the other create* helpers, builds a component from the sub-resources of the named entry
     * and puts it back under the same name so the layout places it there.
     */
    private QuestionPanel createQuestionPanel(LayoutMap layoutMap, String name, QuestionC question) // interactive
         throws LayoutException {
      QuestionPanel qpartsPanel = 
               new QuestionPanel(layoutMap.getRM(name), question, 
         	              audioEnabledState, eventQueue, this);
      layoutMap.put(name, qpartsPanel);	      
      return qpartsPanel;
    }

    /**
     * The mini panel is bound to the question manager and to the state it receives, which is
     * questionsState in installPresenterWidgets.
     */
    private QuestionManagerMiniPanel createMiniQuestionPanel(LayoutMap layoutMap, String name, 
                                   QuestionManagerC qman, IntC mayChatState) // interactive
         throws LayoutException {
      QuestionManagerMiniPanel mini = new QuestionManagerMiniPanel(layoutMap.getRM(name));

      mini.bind(qman, mayChatState);
      layoutMap.put(name, mini);
      return mini;
    }

    /**
     * Constructed with this applet, the occupant and audioEnabledState, then bound to the question
     * manager before being placed.
     */
    private QuestionManagerPanel createQuestionManagerPanel(LayoutMap layoutMap, String name,// components
                                   QuestionManagerC qman) // interactive
         throws LayoutException {
      QuestionManagerPanel qmpanel = new QuestionManagerPanel(this, 
	      layoutMap.getRM(name), occupant, audioEnabledState, eventQueue);
      qmpanel.bind(qman);
      layoutMap.put(name, qmpanel);
      return qmpanel;
    }    


    /**
     * preferredLayout selects the variant: "full-layout" inside the controls window and
     * "mini-layout" in the stand-alone cycle dialog.
     */
    private SlideCyclePanel createSlideCyclePanel(LayoutMap layoutMap, // impl
	String name, String preferredLayout) throws LayoutException {

      // configure and wire the cycle panel
      SlideCyclePanel cyclePanel = new SlideCyclePanel(this,
	      layoutMap.getRM(name), preferredLayout, 
	      slideManager, eventQueue);

      layoutMap.put(name, cyclePanel);
      return cyclePanel;
    }

    /**
     * Same layout choice as the cycle panel: "full-layout" in the controls window, "mini-layout"
     * in the recording dialog.
     */
    private SlideRecordPanel createSlideRecordPanel(LayoutMap layoutMap, // window configurator
	String name, String preferredLayout) throws LayoutException {

      // configure and wire the recording panel
      SlideRecordPanel recorderPanel = new SlideRecordPanel(this, this,
	      layoutMap.getRM(name), preferredLayout, 
	      recorder, eventQueue);

      layoutMap.put(name, recorderPanel);
      return recorderPanel;
    }



    /**
     * The panel edits the main seating part and memberList. After placing it, syncSeatMemberLists
     * asks the server for the member lists of the chosen groups.
     */
    private SeatingPanel createSeatChangePanel(LayoutMap layoutMap, // component
	String name, Window dialog) throws LayoutException {

      // configure and wire the seating change control panel
      SeatingPanel seatChangePanel;
      seatChangePanel = 
                     new SeatingPanel(layoutMap.getRM(name), 
                                      eventQueue, seating, 
				      memberList,
                                      occupant.getOccupantId(),
                                      presenter, audioEnabledState,
				      this, dialog);
      layoutMap.put(name, seatChangePanel);
      syncSeatMemberLists();
      return seatChangePanel;
    }


   /**
    * Same as createSeatChangePanel but for the QoS seating part and member list, with no dialog.
    */
   private SeatingPanel createQosSeatChangePanel(LayoutMap layoutMap, // currently not used
	String name) throws LayoutException {

      // configure and wire the seating change control panel
      SeatingPanel qosPanel;
      qosPanel = 
                     new SeatingPanel(layoutMap.getRM(name), 
                                      eventQueue, qosSeating, 
				      qosMemberList,
                                      occupant.getOccupantId(),
                                      presenter, audioEnabledState,
				      this, null);
      layoutMap.put(name, qosPanel);
      syncSeatMemberLists();
      return qosPanel;
    }



    /**
     * The TabButton reports to this applet; its tabName is passed to selectControlsTab when it is
     * pressed.
     */
    private TabButton createChatTab(
		LayoutMap layoutMap, String name) throws LayoutException {

      TabButton chatTab = new TabButton(layoutMap.getRM(name), this);
      layoutMap.put(name, chatTab);
      return chatTab;
    }

    /**
     * The panel is built with the owner brand name current at creation; setOwnerBrandName updates
     * rowNamesPanel afterwards.
     */
    private ChatNamesPanel createChatNamesPanel(
               LayoutMap layoutMap, String name, int desiredState) 
             throws LayoutException {
       ChatNamesPanel namesPanel = new ChatNamesPanel(this, 
              layoutMap.getRM(name), 
              desiredState, 
              false,
              audioEnabledState, eventQueue,
	      getOwnerBrandName());
       layoutMap.put(name, namesPanel);
       return namesPanel;
    }

    private ChatTextPanel createChatTextPanel(
        LayoutMap layoutMap, String name, int desiredState) 
         throws LayoutException {
        ChatTextPanel textPanel = new ChatTextPanel(layoutMap.getRM(name), 
              desiredState, audioEnabledState, eventQueue);
        layoutMap.put(name, textPanel);
        return textPanel;
    }

    /**
     * Disabled maps to 0 and enabled to 1 on pollResults; both boxes are kept so onUpdate can
     * enable them.
     */
    private void createPollVisibility(LayoutMap layoutMap) // visibility
         throws LayoutException {
      LayoutFactory.createCheckboxGroup(layoutMap, 
                    new String[] {"showPollsDisabled", "showPollsEnabled"},
                    new int[] {0, 1}, pollResults);
      showPollsEnabledBox = layoutMap.get("showPollsEnabled");
      showPollsDisabledBox = layoutMap.get("showPollsDisabled");
    }

    /**
     * The container shows "hide" or "show" according to the state.
     */
    private PWFlipper createStateFlipper(Container c, IntC state) {
      return new PWFlipper(c, flipStates, state);
    }

    /**
     * Writing null under the name removes the default component; subclasses may override this to
     * map one instead.
     */
    protected void makeLoadStats(LayoutMap layoutMap, String name) // component
	 throws LayoutException { // disable this by default, but still
        //  allow subclasses to map it.
      layoutMap.put(name, null); // kill default
    }

    /**
     * Fills the presenter's main map (audio, slide editing, web slide and navigation controls) and
     * the secondary map (questions, chat, presenter notes, seating).
     */
    private void installPresenterWidgets(LayoutMap map, LayoutMap secondMap) // components
          throws LayoutException {

      microphone = ComponentFactory.getMicrophone(map, "microphone");
      roomSpeaker = ComponentFactory.getSpeaker(map, "roomSpeaker");
      // The microphone panel is exposed only while audioEnabledState allows it.
      new PWExposer(map.get("micPanel"), this.audioEnabledState);
      setProgress("getLayout", 87);
      setInfoButton = LayoutFactory.createAppletButton(map, "setInfo", this);
      createInfoPanel(map, "infoPanel", this.auditoriumTag);
      this.showInfoCard = (Container)map.get("showInfo");

      //Slide panel (top left area)
      LayoutFactory.createSlideTitlePanel(map, "slideInfo", slideDisplay, true, eventQueue);
      prevButton = LayoutFactory.createAppletButton(map, "prevSlide", this);
      deleteButton = 
         LayoutFactory.createAppletButton(map, "delSlide", this);
      uploadButton = LayoutFactory.createAppletButton(map, 
                                         "uploadSlides", this);
      nextButton = 
         LayoutFactory.createAppletButton(map, "nextSlide", this);
      slideList = ComponentFactory.createSlideList(map, "slideList");

      newWhiteboardButton = 
         LayoutFactory.createAppletButton(map, "newWhiteboard", this);
      newTextButton = 
         LayoutFactory.createAppletButton(map, "newText", this);
      newPollButton = 
	 LayoutFactory.createAppletButton(map, "newPoll", this);
      snapButton = LayoutFactory.createAppletButton(map, "newSnapshot", this);
      snapUnavailable = createLinkButton(map, "newSnapshotDownload");
      snapCards = (Container)map.get("newSnapCard");
      pluginButton = 
	 LayoutFactory.createAppletButton(map, "newDemo", this);
      pluginUnavailable = createLinkButton(map, "newDemoDownload");
      pluginCards = (Container)map.get("newDemoCard");
      webButton = LayoutFactory.createAppletButton(map, "newWeb", this);
      openWebButton = LayoutFactory.createAppletButton(map, "okWeb", this);
      useWebCheckbox = ComponentFactory.createCheckbox(map, "webSafetyCheck");
      // The web safety checkbox always starts unchecked.
      useWebCheckbox.setState(false);
      
      closeButton = LayoutFactory.createAppletButton(map, "cancelWeb", this);
      okButton = LayoutFactory.createAppletButton(map, "okWeb2", this);
      cancelButton = LayoutFactory.createAppletButton(map, "cancelWeb2", this);
      stopSnapButton = LayoutFactory.createAppletButton(map, "cancelSnap", this);
      urlField = LayoutFactory.createTextField(map, "webInput");
      mainCards = (Container)map.get("newSlideCard");

      createLinkButton(map, "exitButton");
      createLinkButton(map, "helpButton");
      
      slidesTab = createChatTab(map, "slidesTab");
      controlsButton = createChatTab(map, "controlsButton");

      // controls dialog wiring     
       createMiniQuestionPanel(secondMap, "miniQM", questionManager, questionsState);
       questionsTab = createChatTab(secondMap, "questionsTab");
       audienceTab = createChatTab(secondMap, "audienceTab");
       chatButton = createChatTab(secondMap, "chatButton");
       chatTextPanel = 
          createChatTextPanel(secondMap, "chatPanel", 2);
       clearPresNotesButton =
	 LayoutFactory.createAppletButton(secondMap, "clearPresNotes", this);
       // The rich chat area is taken from the chat panel so cShowMain can clear it.
       richChatArea = chatTextPanel.getRichChatArea();
       // wire up the seating controls interactive panels
       ComponentFactory.createSeatMap(secondMap, "seatWidget",
             null, null, eventQueue, seating);
       ComponentFactory.createMsgArea(secondMap, "moodPrompt",
             "moodWidget", eventQueue, seating);

       // The row chat panels are built from the main map's resources, but their map entries are
       // set to null, so they do not appear in the main layout; createAccessoriesRoot later puts
       // them into the controls layout.
       rowNamesPanel = new ChatNamesPanel(this, map.getRM("rowNames"), 1, 
                 false, audioEnabledState, eventQueue, getOwnerBrandName());
       map.put("rowNames", null);
       rowTextPanel = new ChatTextPanel(map.getRM("rowText"), 2, 
                 audioEnabledState, eventQueue);
       map.put("rowText", null);
       // If a chat group arrived before layout, bind to it now; otherwise cNewChatGroup binds once
       // one arrives.
       if(currentChatGroup!=null) {
         this.rowTextPanel.bind(currentChatGroup, privateChatManager); 
         this.rowNamesPanel.bind(currentChatGroup, privateChatManager); 
       }
       this.qnaCard = (Container)secondMap.get("qnaCard");
       createStateFlipper(qnaCard, questionsState);
       this.seatingChartCard = (Container)secondMap.get("seatingChartCard");
       createStateFlipper(seatingChartCard, seatingChartState);
       this.presNotesCard = (Container)secondMap.get("presNotesCard");
       // The presenter-notes card follows needPresNotesState, not the presNotesState set by the
       // controls checkboxes.
       createStateFlipper(presNotesCard, needPresNotesState);
      
    }


    /**
     * Audience layout: user name, row chat, info panel, slide title and presenter, questions,
     * seating, audio and tabs, all from one map.
     */
    private void installAudienceWidgets(LayoutMap layoutMap)
	  throws LayoutException {

	createUserNameLabel(layoutMap, "userName");
	setNameButton = makeSetName(layoutMap, "setName");

        // The names panel is created with desired state 1 and the text panel with 2, the same
        // values the presenter uses.
        rowNamesPanel = createChatNamesPanel(layoutMap, "rowNames", 
                                           1);
	rowTextPanel = createChatTextPanel(layoutMap, "rowText", 
                                        2);
	
	makeLoadStats(layoutMap, "loadStats");

	// The audience has no set-info button, so setInfoButton stays null on this side.
	layoutMap.put("setInfo", null);

        createInfoPanel(layoutMap, "infoPanel",
	            this.auditoriumTagC);
        this.showInfoCard = (Container)layoutMap.get("showInfo");

	reviewSlidesButton = 
	  LayoutFactory.createAppletButton(layoutMap, "reviewSlides", this);
	// Stays disabled until updateAudienceSlidePanel finds a shown slide.
	reviewSlidesButton.disable();

	LayoutFactory.createBoundMsgArea(layoutMap, "slideTitle", 
                             slideDisplay.getTitle(false));
	LayoutFactory.createSlideTitlePanel(layoutMap, "slideNumber", slideDisplay, 
             false, eventQueue);
	LayoutFactory.createIntColorLabel(layoutMap, "auto", 
	     this.autoSlideShowState);
        
	LayoutFactory.createImageStringBinder(layoutMap, "presenterImage", 
	   this, slideDisplay.presenterImage);
	LayoutFactory.createBoundMsgArea(layoutMap, "presentedBy", 
	    slideDisplay.presenterName);

	roomSpeaker = ComponentFactory.getSpeaker(layoutMap, "roomSpeaker");
	presPanel = (Container)layoutMap.get("presPanel");
	qnaTextArea = ComponentFactory.createQnATextArea(layoutMap,
					 "qnaArea");
	// Registered so qnaEvent can flash the "Pres" tab on each new message.
	qnaDoc.addQnAEventListener(this);
	questionPanel = createQuestionPanel(layoutMap, "questionPanel",
						    audienceQuestion);
        // wire up the seating controls interactive panels
        ComponentFactory.createSeatMap(layoutMap, "seatWidget",
              null, null, eventQueue, seating);
        ComponentFactory.createMsgArea(layoutMap, "moodPrompt",
              "moodWidget", eventQueue, seating);
	changeRowButton = 
	  LayoutFactory.createAppletButton(layoutMap, "changeRow", this);

	// dialogs in audience layout
	createLinkButton(layoutMap, "exit1");
	createLinkButton(layoutMap, "exit2");
	createLinkButton(layoutMap, "help1");
	createLinkButton(layoutMap, "help2");
	configureAudioButton = 
	  LayoutFactory.createAppletButton(layoutMap, "configureAudio", this);
	createLinkButton(layoutMap, "downloadAudio");	
        setClientAudioVisibility(layoutMap, "clientAudio");
        createAudioExposers(layoutMap, "serverAudioF", "serverAudioT");
	layoutMap.get("seatWidget");
	layoutMap.get("rowChatPanel");

	reviewSlidesCard = (Container)layoutMap.get("reviewSlidesCard");
	// Each card follows its IntC through flipStates: 0 shows "hide" and 1 shows "show".
	createStateFlipper(this.reviewSlidesCard, this.reviewSlidesState); 
        qnaCard = (Container)layoutMap.get("qnaCard");
        createStateFlipper(this.qnaCard, this.questionsState);
	
	// These switchers choose a card from the presenter-name and presenter-image strings.
	new StringCardSwitcher((Container)layoutMap.get("presentedByCard"), 
	                            slideDisplay.presenterName);
	new StringCardSwitcher((Container)layoutMap.get("presenterImageCard"), 
	                         slideDisplay.presenterImage);
        this.audienceTabs = (ITabPanel)layoutMap.get("tabs");
	// The Chat and Seating tabs follow audienceChatState and seatingChartState.
	new ITabEnabler(audienceTabs, "Chat", audienceChatState, false);
	new ITabEnabler(audienceTabs, "Seating", seatingChartState, false);
    }

    /**
     * Only the audience side refreshes its slide panel after the superclass handles the change.
     */
    protected void slideShownChanged() {
        super.slideShownChanged();
        if (!presenter) {
            updateAudienceSlidePanel();
        }
    }

    /**
     * With no slide the presentation panel shows "F", otherwise "T"; review is enabled only when a
     * slide exists and no dialog is open.
     */
    private void updateAudienceSlidePanel() {
        SlideC slide = slideDisplay.getSlide();
        boolean noDialogues = !dialogShowing();

	this.showCard(presPanel, 
           (slide == null) ? "F" : "T" );
	reviewSlidesButton.enable(noDialogues && (slide != null));
    }

    /**
     * Does nothing for the audience. The presenter's set-info button is disabled for participants
     * and while a dialog is open.
     */
    void onUpdate() {
	if (presenter) {
          boolean noDialogues = !dialogShowing();
          super.onUpdate();
          if (setInfoButton!=null) {
            setInfoButton.enable(noDialogues && !participant);
          }
          // The poll boxes and setNameButton are set inside createAccessoriesRoot, so they are
          // touched only once the controls frame exists.
          if (accessoriesFrame != null) {
            showPollsEnabledBox.enable(noDialogues);
            showPollsDisabledBox.enable(noDialogues);
            setNameButton.enable(noDialogues);
          }
      }
    }

    /**
     * True if the superclass or any existing slide-list, record, cycle or question-manager panel
     * has a dialog open; panels not yet built are skipped.
     */
    protected boolean dialogShowing() {
        boolean dialogShowing = super.dialogShowing();

	if(slideListPanel!=null) {
	  dialogShowing = dialogShowing || slideListPanel.dialogShowing();
	}
        if(recordPanel!=null) {
	  dialogShowing = dialogShowing || recordPanel.dialogShowing();
	}
        if(cyclePanel!=null) {
	  dialogShowing = dialogShowing || cyclePanel.dialogShowing();
	}
	if(questionManagerPanel!=null) {
          dialogShowing = dialogShowing || questionManagerPanel.dialogShowing();
        }
        return dialogShowing;
    }
    /**
     * Starting times for debugTrace; startTimeMillis is reset when a trace opens a new window.
     */
    long startTimeMillis = System.currentTimeMillis();
    long lastTimeMillis = startTimeMillis;

    /**
     * Left-pads with zeros to the given width and never truncates; n=7 with places=2 prints "07",
     * and n=123 prints "123".
     */
    private void printPadded(PrintStream out, long n, int places) {
	String nstr = Long.toString(n);
	int nlen = nstr.length();
	for(int i = nlen; i<places; i++) {
	    out.print('0');
	}
	out.print(nstr);
    }
    /**
     * Rounds milliseconds to hundredths: 12345 ms gives (12345+5)/10 = 1235 hundredths, then 12
     * seconds and 35 hundredths, printed as "12.35" with secs=2.
     */
    private void printElapsed(PrintStream out, long elapsed, int secs) {
	// elapsed in millis
	long hundredths = (elapsed+5)/10;
	long seconds = hundredths/100;
	hundredths -= 100*seconds;
	printPadded(out, seconds, secs);
	out.print('.');
	printPadded(out, hundredths, 2);
    }
    /**
     * The time buffer is allocated once and reused; timeState carries TCBMsgQueue.fmtTime's
     * returned state from one call to the next.
     */
    private byte[] timeBuffer;
    private long timeState;
    /**
     * Prints the formatted time, the interval since the last trace and the time since the window
     * start, then the message. With newWindow, a separator is printed and the window start is
     * reset after the elapsed value was printed.
     */
    private void debugTrace(String what, boolean newWindow) {
	long time = System.currentTimeMillis();
	if(timeBuffer==null) {
	    timeBuffer = TCBMsgQueue.newTimeBuf();
	}

	timeState = TCBMsgQueue.fmtTime(time, System.err, timeBuffer, timeState);

	long elapsed = time - startTimeMillis;
	long interval = time - lastTimeMillis;
	System.err.print("  +");
	printElapsed(System.err, interval, 1);
	System.err.print("  =");
	printElapsed(System.err, elapsed, 2);

	System.err.print("  ");
	System.err.println(what);

	if(newWindow) {
	    System.err.println("-------------------------------------------");
	    startTimeMillis = time;
	}
	lastTimeMillis = time;
    }

    /**
     * Adds a trace line without starting a new window.
     */
    private void debugLog(String what) {
	debugTrace(what, false);
    }

    /**
     * Rebinds the shown view: text areas are cleared first, then the presenter binds the chat
     * panel and microphone to the auditorium chat while the audience binds the rich area and the
     * QnA area.
     */
    public void cShowMain() {
	  if (debug) {
              debugLog("cShowMain called");
	  }
          // re-init the chat rich text areas.
          if (this.richChatArea!=null) {
            this.richChatArea.clear();
          }
          if (this.qnaTextArea!=null) {
            this.qnaTextArea.clear();
          }

          if(presenter) {
	      this.chatTextPanel.bind(this.auditoriumChat);
              if(this.microphone!=null) {
                this.microphone.bind(auditoriumChat.getMediaChannel());
              }
          } else {
	      if(this.richChatArea!=null) {
		this.richChatArea.bind(this.auditoriumChat.getChatC());
	      }

              this.qnaTextArea.bind(this.qnaDoc);
          }

          // Every stream is removed before the auditorium chat adds the speaker again, so the
          // speaker starts empty on each call.
          if (this.roomSpeaker!=null) {
            
            // first remove ALL
            this.roomSpeaker.removeAllStreams();

            // now add back the ones we need
            this.auditoriumChat.addSpeaker(this.roomSpeaker);
          }


    	  // The superclass runs after the role bindings are done.
    	  super.cShowMain();
     }


    /**
     * Ignores the same group arriving twice; otherwise rebinds both row chat panels with the
     * private chat manager.
     */
    public void cNewChatGroup(DistObject group) {
      ChatGroupC oldChatGroup = this.currentChatGroup;
      ChatGroupC newChatGroup = (ChatGroupC)group;
      if(newChatGroup == oldChatGroup) return;
      currentChatGroup = newChatGroup;
      if (this.rowTextPanel != null) {
        this.rowTextPanel.bind(this.currentChatGroup, privateChatManager); 
        this.rowNamesPanel.bind(this.currentChatGroup, privateChatManager); 
      }
      // With a client present, a QoS mood of 4 is reset to 1 when the group changes.
      if(client != null && qosSeating != null) {
	  if(qosSeating.getMood()==4) {
	      qosSeating.setMood(1);
	  }
      }

      // An open seating dialog is hidden once the move to a new group has happened.
      if (seatingDialog != null) {
          seatingDialog.hide();
      }
    }

/**
 * shows seating dialog with seating panel
 */
    private void showSeatingDialogAction() {
      // Runs under the eventQueue lock so dialog creation does not interleave with queued events.
      synchronized(eventQueue) {
        showSeatingDialog();
      }
    }

    /**
     * Queues the controls window with no tab name, so no tab is selected, then tells the slide
     * manager to review slides.
     */
    private void clearSlideAction() {
      synchronized(eventQueue) {
	queueControlsSelection(null);
	slideManager.reviewSlides();
      }
    }

    /**
     * The selection is carried by controlsWakeup and acted on later in wakeup.
     */
    private void selectControlsTab(String name) {
      synchronized(eventQueue) {
	queueControlsSelection(name);
      }
    }

    /**
     * Returns true for every target handled here; other targets go to super.action.
     */
    public boolean action(Event evt, Object what){
      if(evt.target == configureAudioButton) {
	  client.showControlPanel("audio");
      } else if(evt.target == setInfoButton) {
	  // A frame that exists and whose show won't fail is shown at once; otherwise a wakeup
	  // rebuilds it in showSetInfoDialog.
	  if(setInfoFrame == null || setInfoFrame.showMightFail()) {
	      setInfoWakeup.enqueue();
	  } else {
	      setInfoFrame.tryShow();
	 }         	
      } else if(evt.target == setNameButton) {
	  requestAuthentication();
      } else if(evt.target==controlsButton) {
	  selectControlsTab(controlsButton.tabName);
      } else if(evt.target==slidesTab) {
	  selectControlsTab(slidesTab.tabName);
      } else if(evt.target==reviewSlidesButton) {
	  clearSlideAction();
      } else if(evt.target==changeRowButton) {
	  showSeatingDialogAction();
      } else if(evt.target==uploadButton) {
	  synchronized (eventQueue) {
              openUploadPage();
	  }
      } else {
	  return super.action(evt, what);
      }
      return true;
    } 

    /**
     * Receives AWT events through Observer and casts the argument to Event, so any other argument
     * type fails the cast.
     */
    public void update(Observable observable, Object obj){
	  Event event = (Event)obj;
	  switch (event.id) {
		// A closed window is hidden, not disposed; closing the controls frame also deactivates the
		// question manager panel.
		case Event.WINDOW_DESTROY:
                if(event.target instanceof Window) {
		  ((Window)event.target).hide();
		}
		synchronized(eventQueue){
		  if(event.target==accessoriesFrame &&
		     questionManagerPanel!=null)
		    questionManagerPanel.deactivate();
		}
		return;
              // Typing in the URL field schedules an update, as handleEvent also does.
              case Event.KEY_RELEASE:
		if(event.target==urlField) scheduleUpdate();
		break;
              case Event.ACTION_EVENT:
		if(event.target==setNameButton) {
		  requestAuthentication();
		} else if(event.target==configureAudioButton) {
		  client.showControlPanel("audio");
		} else if(event.target==chatButton) {
		  selectControlsTab(chatButton.tabName);
		} else if(event.target==audienceTab) {
		  selectControlsTab(audienceTab.tabName);
		} else if(event.target==questionsTab) {
		  selectControlsTab(questionsTab.tabName);
		} else if(event.target==clearPresNotesButton) {
		  synchronized(eventQueue) {
		    server.sClearPresenterText();
		  }
		} else if(event.target==slideListUploadButton || event.target==uploadButton) {
		  synchronized(eventQueue) {
		    openUploadPage();
		  }
		} else if(event.target==presenterTabs &&
			  ((String)event.arg).equals("Questions") &&
			  questionManagerPanel!=null) {
		  questionManagerPanel.doActivate();
		}
		break;
	     default:
	   }
	   return;
    }

    /**
     * Key releases in the URL field schedule an update before the event goes to the superclass.
     */
    public boolean handleEvent(Event evt) {
	// process text from the URL field
	if(evt.id==Event.KEY_RELEASE && evt.target==urlField) scheduleUpdate();
        return super.handleEvent(evt);
    }

   /**
    * The name must be stored before enqueueing, since wakeup reads it from the same message.
    */
   private void queueControlsSelection(String name) {
	controlsWakeup.data = name;
	controlsWakeup.enqueue();
    }

    /**
     * Presenter only: needs recorder and the two components found by createAccessoriesRoot.
     */
    private void updateRecordControls() {
	boolean enabled = recorder.isEnabled();
	recordLabel.show(enabled);
	recordControls.show(enabled);
    }

    /**
     * Rebuilds the window when none exists or showing might fail. Otherwise it shows the existing
     * one and, for a presenter, selects the tab, reactivates a visible question manager and
     * refreshes the record controls.
     */
    private void showControlsWindow(String name) {

	if(accessoriesFrame==null || accessoriesFrame.showMightFail()) {
	    createControlsWindow(name);
	} else {
	    accessoriesFrame.tryShow();
	    if(presenter) {
		if(name!=null) presenterTabs.select(name);
		if(questionManagerPanel.isShowing()) { 
		    questionManagerPanel.doActivate();
		}
		updateRecordControls();
	    }
            // give the frame a moment before returning
            try   
            {  
                         // The 250 ms pause happens only when an existing frame is reused; an
                         // interrupt just ends the wait early.
                         Thread.sleep(250);  
            }  
            catch (InterruptedException e)  
            {  
                         return;  
            } 
	}
    }

    /**
     * The title adds the auditorium name for a presenter and ": Review Slides" for the audience.
     */
    private void createControlsWindow(String name) {
      String controlsDialogTitle = getOwnerBrandName() +
            (presenter 
                ? " Controls: "+auditoriumNameC.getValue() 
                :": Review Slides");

      // Once a root has been built, a new frame wraps it, taking the old frame's position and size
      // before the old one is disposed.
      if(accessoriesRoot!=null) {

	PWFrame oldFrame = accessoriesFrame;
        accessoriesFrame = makeFrame(accessoriesRoot,
		   controlsDialogTitle, false, this, 2, -1); 
        if(oldFrame != null) {
	  accessoriesFrame.reshape(oldFrame.getHistoricalLocation(),
                oldFrame.getHistoricalSize());
	  oldFrame.dispose();
        }
      } else {
	  // First build: a placeholder layout is shown at once, then the real root is built and
	  // swapped in.
	  String layoutbase = presenter ? "presenter.":"audience.";
	  ResourceManager controlsResources = 
	    resourceManager.getRM(layoutbase+"accessoriesDialog");
	  LayoutMap accessoriesLayoutMap;
	  Component dummyRoot;
	  try {
	    accessoriesLayoutMap = new LayoutMap(controlsResources, "layout");
	    dummyRoot = accessoriesLayoutMap.getRoot();
	  }
	  catch (LayoutException e) {
	    e.printStackTrace();
	    return;
	  }
	  // create dialog frame with dummy contents
	  accessoriesFrame = makeFrame(dummyRoot,
		    controlsDialogTitle, 
		    false, // no resize
		    this, 
		    1,
		    1); //visible
          accessoriesFrame.tryShow();
	  
          // compute the real content
	  this.accessoriesRoot = createAccessoriesRoot();
	  accessoriesFrame.removeAll();
	  accessoriesFrame.add("Center", this.accessoriesRoot);
	  // Packed twice before the packed size is read; that size is the default when the resources
	  // give no width or height.
	  accessoriesFrame.pack();
	  accessoriesFrame.pack();
	  Dimension packed = accessoriesFrame.size();
	  accessoriesFrame.resize(controlsResources.getInt("width", packed.width),
				  controlsResources.getInt("height", packed.height));
      }
      accessoriesFrame.tryShow();

      // The tab is selected after the frame is shown and only for a presenter with a name.
      if(presenter && (name!=null)) {
	presenterTabs.select(name);
      }
    }

    /**
     * Builds the controls layout for the role; returns null if any step throws a LayoutException.
     */
    private Component createAccessoriesRoot() { 
	LayoutMap controlsLayoutMap;
	String layoutbase = presenter ? "presenter.":"audience.";
     	try {
            
            if(presenter) {
		//create layout and wire up stuff.
		controlsLayoutMap = 
		    new LayoutMap(resourceManager, layoutbase+
				  "accessoriesLayout");

		createPollVisibility(controlsLayoutMap);
		createUserNameLabel(controlsLayoutMap, "userName");
		
		LayoutFactory.createIntColorLabel(controlsLayoutMap, "userCount",
					  userCount);
		LayoutFactory.createIntColorLabel(controlsLayoutMap, "audioCount",
					  audioCountState);
		new PWExposer(controlsLayoutMap.get("audioCountPanel"),
		                     audioEnabledState);
		createLinkButton(controlsLayoutMap, "downloadAudio");
		configureAudioButton = 
		    LayoutFactory.createAppletButton(controlsLayoutMap, 
	                                     "configureAudio",
	                                     this);
		createServerAudio(controlsLayoutMap, "serverAudio");
		setClientAudioVisibility(controlsLayoutMap, "clientAudio");
		new PWExposer(controlsLayoutMap.get("setupAudioPanel"),
		                  audioVisibleState);
		
		setNameButton = 
                  makeSetName(controlsLayoutMap, "setName");

		questionManagerPanel = createQuestionManagerPanel(controlsLayoutMap,
					       "questionManager", questionManager);

		// Puts the row chat panels built in installPresenterWidgets into this layout.
		controlsLayoutMap.put("rowNames", rowNamesPanel);

		controlsLayoutMap.put("rowText", rowTextPanel);

		// The first box of each pair ("...Enabled") sets the state to 1 and the second sets 0;
		// poll visibility lists the disabled box first with {0, 1}.
		int[] enabledOnes = { 1, 0 };
		LayoutFactory.createCheckboxGroup(controlsLayoutMap, 
				new String[] { "chatEnabled", "chatDisabled"},
				enabledOnes,
				audienceChatState);
		LayoutFactory.createCheckboxGroup(controlsLayoutMap, 
				  new String[] { "seatingEnabled", "seatingDisabled"},
				  enabledOnes,
				  seatingChartState);
		LayoutFactory.createCheckboxGroup(controlsLayoutMap, 
				  new String[] { "qnaEnabled", "qnaDisabled"},
				  enabledOnes,
				  questionsState);
		// A second set of checkbox groups is bound to the same four states as the first set, plus
		// review-slides and presenter-notes groups.
		LayoutFactory.createCheckboxGroup(controlsLayoutMap, 
				  new String[] { "chatEnabled2", "chatDisabled2"},
				  enabledOnes,
				  audienceChatState);
                LayoutFactory.createCheckboxGroup(controlsLayoutMap, 
				  new String[] { "revslidesEnabled2", "revslidesDisabled2"},
				  enabledOnes,
				  reviewSlidesState);
		LayoutFactory.createCheckboxGroup(controlsLayoutMap, 
				  new String[] { "seatingEnabled2", "seatingDisabled2"},
				  enabledOnes,
				  seatingChartState);
		LayoutFactory.createCheckboxGroup(controlsLayoutMap, 
				  new String[] { "qnaEnabled2", "qnaDisabled2"},
				  enabledOnes,
				  questionsState);
		LayoutFactory.createCheckboxGroup(controlsLayoutMap, 
				  new String[] { "presNotesEnabled2", 
				                 "presNotesDisabled2", },
				  enabledOnes,
				  presNotesState);

		// The seating panel here is created with a null dialog.
		createSeatChangePanel(controlsLayoutMap, "seatChange", null);

		cyclePanel = createSlideCyclePanel(controlsLayoutMap, "cycle", "full-layout");
		recordPanel = createSlideRecordPanel(controlsLayoutMap, "record", "full-layout");
		recordLabel = controlsLayoutMap.get("recordLabel");
		recordControls = controlsLayoutMap.get("recordControls");
		// Record controls are shown or hidden according to recorder.isEnabled() as soon as they
		// are found.
		updateRecordControls();

		createSlideList(controlsLayoutMap, "slideList");
		// The viewer's upload button is kept so update can open the upload page from it.
		this.slideListUploadButton = slideListPanel.uploadButton;
		this.seatingControlsCard = (Container)controlsLayoutMap.get("seatingControlsCard");
       		createStateFlipper(this.seatingControlsCard, this.seatingChartState);
       		this.qnaControlsCard = (Container)controlsLayoutMap.get("qnaControlsCard");
       		createStateFlipper(this.qnaControlsCard, this.questionsState);
		presenterTabs = 
		   (ITabPanel)controlsLayoutMap.get("tabs");
	    } else {
		// The audience's controls layout holds only the slide list.
		controlsLayoutMap = 
		      new LayoutMap(resourceManager, layoutbase+
				    "accessoriesLayout");
		createSlideList(controlsLayoutMap, "slideList");
	    } 
	    if(debug) {
                ColorPanel.printStats(accessoriesFrame, "accessories root parsing");
	    }
	    return controlsLayoutMap.getRoot();
	}
	catch (LayoutException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if(debug) {
                ColorPanel.printStats(accessoriesFrame, "accessories root done");
            }
        }
	return null;
    }
    
    /**
     * Resetting the selected group to -1 makes syncSeatMemberLists fall back to the occupant's own
     * group. An existing dialog is just shown again.
     */
    void showSeatingDialog() {
	seating.setSelectedGroup(-1);
	if(seatingDialog!=null) {
	    seatingDialog.tryShow();
	    return;
	}
	// create and map
	ResourceManager changeRowResources = 
                    resourceManager.getRM("seatingFrame");
	try
        {
	    LayoutMap controlsLayoutMap = 
             new LayoutMap(changeRowResources, "layout");
	    // seatingDialog is still null when the panel is created, since the dialog is made below
	    // from this layout.
	    createSeatChangePanel(controlsLayoutMap, 
                        "seatChange", seatingDialog);
	    String title = getOwnerBrandName() + ": " 
             +changeRowResources.getString("title");
	    // create frame
	    seatingDialog = makeDialog(this, title, false,
				  controlsLayoutMap.getRoot(), 
		true /*resizable*/, null, -1, -1);
	    // Uses the dialog's current size as defaults for the resource width and height.
	    Dimension packed = seatingDialog.size();
	    seatingDialog.resize(changeRowResources.getInt("width", packed.width),
				 changeRowResources.getInt("height", packed.height));
	    seatingDialog.tryShow();
	}
	catch (LayoutException e)
        {
            e.printStackTrace();
        }
	if(debug) {
           ColorPanel.printStats(seatingDialog, "seating frame");
	}
    }

    /**
     * Rebuilds the frame on every call. currentA and currentP must be set before
     * updateInfoVisibility, which uses them only when non-null.
     */
    private void showSetInfoDialog() {
	PWFrame oldFrame = setInfoFrame;
	try
        {
	    LayoutMap layoutMap = 
             new LayoutMap(resourceManager, "setInfoLayout");
	    createInfoPanel(layoutMap, "curAudTagA", this.auditoriumTagC);
	    createAudTagEditors(layoutMap, "newAudTagA", "setAudTagA",
				this.audTagAText, this.setAudTagAButton);
	    createInfoPanel(layoutMap, "curAudTagP", this.auditoriumTag);
	    createAudTagEditors(layoutMap, "newAudTagP", "setAudTagP",
				this.audTagPText, this.setAudTagPButton);
	    this.currentA = (Container)layoutMap.get("currentA");
	    this.currentP = (Container)layoutMap.get("currentP");

	    this.updateInfoVisibility();

	    // create frame
	    this.setInfoFrame = makeFrame(layoutMap.getRoot(), 
                                    "Set Conference Information: "+
				      auditoriumNameC.getValue(),
				     false,
				     null,
				     -1, -1);
	    // The new frame takes the old frame's position and size before the old one is disposed.
	    if(oldFrame!=null) {
		this.setInfoFrame.reshape(oldFrame.getHistoricalLocation(), 
					  oldFrame.getHistoricalSize());
		oldFrame.dispose();
	    }
	    this.setInfoFrame.tryShow();
	}
	catch (LayoutException e)
        {
	    e.printStackTrace();
        }
    }

    /**
     * Hides or disposes every window and nulls the references so the next request builds them
     * again; accessoriesRoot is kept, so the controls window reuses it in a new frame.
     */
    void onStopped() {
	if	(this.accessoriesFrame!=null) {
	    accessoriesFrame.dispose();
	}
	if(this.seatingDialog!=null) {
	    seatingDialog.hide();
        }
	if(this.recordingDialog!=null) {
	    recordingDialog.hide();
	}
	if(this.cycleDialog!=null) {
	    cycleDialog.hide();
	}
        if (this.rowNamesPanel!=null) {
          // zap ChatGroup references
          this.rowNamesPanel.bind(null, null);
        }
	if(this.setInfoFrame!=null) {
	    setInfoFrame.dispose();
	    setInfoFrame = null;
	    currentP = null;
	    currentA = null;
	}
	accessoriesFrame = null;
	seatingDialog = null;
	recordingDialog = null;
	cycleDialog = null;
    }



    /**
     * Returns at once unless a recorder exists and is recording; a dialog that exists is just
     * shown again.
     */
    private void showRecordingDialog() {
	if(recorder==null || !recorder.isRecording()) return;
	if(recordingDialog!=null) {
	    recordingDialog.tryShow();
	    return;
	}
	// create and map
	ResourceManager recordingResources = 
	    resourceManager.getRM("recordingFrame");
	try
        {
	    LayoutMap controlsLayoutMap = 
             new LayoutMap(recordingResources, "layout");
	    createSlideRecordPanel(controlsLayoutMap, "record", "mini-layout");
	    String title = getOwnerBrandName() + ": " 
                            + recordingResources.getString("title");
	    // create frame
	    recordingDialog = makeDialog(this, title, false,
					 controlsLayoutMap.getRoot(),
					 true /*resizable*/, null, 
                                         -1, -1);
	    recordingDialog.tryShow();
	}
	catch (LayoutException e)
        {
            e.printStackTrace();
        }
	if(debug) {
           ColorPanel.printStats(recordingDialog, "recording frame");
	}
    }
    /**
     * Only while the slide manager is cycling; the title comes from resources alone, without the
     * brand name.
     */
    private void showCycleDialog() {
	if(!slideManager.nowCycling()) return;
	if(cycleDialog!=null) {
	    cycleDialog.tryShow();
	    return;
        }
	    // create and map
	ResourceManager cycleResources = 
                    resourceManager.getRM("cycleFrame");
	try
        {
	    LayoutMap controlsLayoutMap = 
             new LayoutMap(cycleResources, "layout");
	    createSlideCyclePanel(controlsLayoutMap, "cycle", "mini-layout");
	    String title = cycleResources.getString("title");
	    // create frame
	    cycleDialog = makeDialog(this, title, false,
				  controlsLayoutMap.getRoot(), 
		true /*resizable*/, null, -1, -1);
	    cycleDialog.tryShow();
	}
	catch (LayoutException e)
        {
            e.printStackTrace();
        }
	if(debug) {
           ColorPanel.printStats(cycleDialog, "cycle frame");
	}
    }
    

    /**
     * Builds a text field bound to the StringC and the ButtonC, plus a PWIButton bound to the same
     * ButtonC, and places each under its name.
     */
    private void createAudTagEditors(LayoutMap layoutMap, 
                             String textSelectName,
                             String buttonSelectName,
                             StringC audTagText,//for creating new audTagX
                             ButtonC setAudTagButton)
	throws LayoutException {

       // make audTagX name panel
	ResourceManager textSelectRm = layoutMap.getRM(textSelectName);
	ButtonTextField newNamePanel = 
		new ButtonTextField(textSelectRm, audTagText, setAudTagButton);                      	
         // new name panel
       layoutMap.put(textSelectName, newNamePanel);

      // make buttonSelectName IButton
       ResourceManager buttonSelectRm = layoutMap.getRM(buttonSelectName);
       PWIButton showDialogButton = new PWIButton(buttonSelectRm);
       // bind it
       showDialogButton.bind(setAudTagButton);
       layoutMap.put(buttonSelectName, showDialogButton);
    }


    // recorder listener
 
    public void recorderChanged(RecorderCEvent event) {
	// Only RECORDING_SET events that leave the recorder recording open the recording dialog.
	switch(event.getId()) {
	case RecorderCEvent.RECORDING_SET:
	    if(recorder.isRecording()) {
		showRecordingDialog();
	    }
	}
    }

    // slide manager listener extended
    public void slideManagerChanged(SlideManagerCEvent event) {
	// The cycle dialog check runs before the superclass handles the event.
	if (event.getId() == SlideManagerCEvent.CYCLING_SET) {
	    showCycleDialog();
	}
	super.slideManagerChanged(event);
    }

    public void chatEvent(ChatEvent event) {
        // Updates the label only once one has been created.
        if(event.getId() == ChatEvent.C_USER_NAME_CHANGED &&
           userNameLabel!=null) {
          userNameLabel.setText(event.getUserName());
        }
    }

    public void qnaEvent(QnAEvent event) {
	// Each QnA message flashes the audience "Pres" tab until it is selected; the presenter has no
	// audienceTabs.
	switch(event.getId()) {
	case QnAEvent.C_QNA_MSG:

	    if(this.audienceTabs!=null) {
		this.audienceTabs.flashUntilSelected("Pres", 600);
	    }
	    break;
	}
    }
       
    /**
     * called when the presenter tag changes.
     */
    private void refreshInfoForPresentedBy() {
      // Both refresh paths recompute every info card.
      updateInfoVisibility();
    }

    private void refreshInfoForTitle() {
      updateInfoVisibility();
    }

    /**
     * shows the info cards if their tags are not empty
     */
    private void updateInfoVisibility() {
        // A tag counts as empty when it is null or has length 0. The audience shows its info card
        // from auditoriumTagC and the presenter from auditoriumTag.
        String infoAuditoriumTag = this.auditoriumTagC.getValue();

	boolean hide = infoAuditoriumTag==null 
                         || infoAuditoriumTag.length()==0;

        String infoAuditoriumTagPresenter = this.auditoriumTag.getValue();

	boolean hideP = infoAuditoriumTagPresenter == null
                       || infoAuditoriumTagPresenter.length()==0;
	if(!presenter) {
	    this.showCard(this.showInfoCard, hide ? "none" :"info");
	} else {
	    this.showCard(this.showInfoCard, hideP ? "none" : "info");
	}
	// currentA and currentP exist only while the set-info frame does. currentP shows "same" when
	// both tags are equal, e.g. both "Sales", and equals runs only after hideP rules out null.
	if(currentA!=null) {
	  this.showCard(this.currentA, hide ? "none" : "info");
	  this.showCard(this.currentP,
                        hideP ? "none" : 
                      ((infoAuditoriumTagPresenter.equals(
                            infoAuditoriumTag)) 
                              ? "same" 
			      : "info"));

	}

    }
    /**
     * Only the two auditorium tags matter; other StringC changes are ignored.
     */
    public void stringChanged(StringCEvent event) {// StringCListener
	StringC changed = event.getStringC();
	if(changed == auditoriumTag) {
	  this.refreshInfoForPresentedBy();
	}
        else if (changed == auditoriumTagC) {
	  this.refreshInfoForTitle();
	}
    }


    // GroupMovable interface
    public void moveToGroup(int groupTarget) {
	// Does nothing when no server is connected.
	if(server!=null)
	    server.sTryToJoin(groupTarget);
    }

    /**
     * With no server this returns at once. A negative selected group is replaced by the occupant's
     * group and stored, while the QoS list request uses the QoS selection as it is.
     */
    private void syncSeatMemberLists() {
	if(server==null) return;
	int group = seating.getSelectedGroup();
	if(group<0) {
	    group = seating.getGroup();
	    seating.setSelectedGroup(group);
        }
	server.sSetMemberList(group);
	server.sSetqosMemberList(qosSeating.getSelectedGroup());
    }

    public void seatingChanged(SeatingCEvent evt) {
	// Events other than SELECTION are ignored.
	if(evt.getId() == SeatingCEvent.SELECTION) {
	      syncSeatMemberLists();
	}
    }

    public void arrayChanged(ArrayCEvent arg)
    {
    }    
    // quality of service listener
    public void audioQoSChanged(int errType, int score) {
	// Scores 0, 1 and 2 map to moods 3, 2 and 0, so a score of 1 sets mood 2; a score outside 0 to
	// 2 throws ArrayIndexOutOfBoundsException, and only AUDIO errors change the mood.
	final int[] cvtSafe = { 3, 2, 0 };
	if (errType == AVStats.AUDIO) {
            qosSeating.setMood(cvtSafe[score]);
	}
    }

}
