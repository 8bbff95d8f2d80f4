/*
 * Declares the five callbacks that SlideViewerServerProxy calls when the peer sends a message,
 * together with string constants for named parts and properties. Each constant's value is its own
 * name without the leading underscore.
 */
package solvovio.apps.annotation;

import solvovio.rpc.DistObject;

/** client proxy for SlideViewer
 */
public interface SlideViewerClient  {
    /**
     * These names are the kind of value compared against a part class name, as
     * TextSlideC.rpcConnect does with TextSlideClient._text to choose which part to return.
     */
    public static final String _authorized = "authorized";
    public static final String _canSetName = "canSetName";
    public static final String _audioVisible = "audioVisible";
    public static final String _audioEnabled = "audioEnabled";
    public static final String _autoSlideShow = "autoSlideShow";
    public static final String _showPollResults = "showPollResults";
    public static final String _userCount = "userCount";
    public static final String _audioCount = "audioCount";
    public static final String _presenterShareToolsEnabled =
	"presenterShareToolsEnabled";
    public static final String _presenterCreateSlidesEnabled =
	"presenterCreateSlidesEnabled";
    public static final String _partNewSlidesEnabled = "partNewSlidesEnabled";
    public static final String _partSlideListEnabled = "partSlideListEnabled";
    public static final String _partSlideSetsEnabled = "partSlideSetsEnabled";
    public static final String _partSlideControlsEnabled =
	"partSlideControlsEnabled";
    public static final String _audienceChatState = "audienceChatState";
    public static final String _reviewSlidesState = "reviewSlidesState";
    public static final String _seatingChartState = "seatingChartState";
    public static final String _questionsState = "questionsState";
    public static final String _presNotesState = "presNotesState";
    public static final String _needPresNotes = "needPresNotes";
    public static final String _auditoriumName = "auditoriumName";
    public static final String _auditoriumTagA = "auditoriumTagA";
    public static final String _auditoriumTagP = "auditoriumTagP";
    public static final String _newAudTagA = "newAudTagA";
    public static final String _newAudTagP = "newAudTagP";
    public static final String _setAudTagA = "setAudTagA";
    public static final String _setAudTagP = "setAudTagP";
    public static final String _memberList = "memberList";
    public static final String _qosmemberList = "qosmemberList";
    public static final String _slideDisplay = "slideDisplay";
    public static final String _auditorium = "auditorium";
    public static final String _meetingGroup = "meetingGroup";
    public static final String _newGroup = "newGroup";
    public static final String _question = "question";
    public static final String _qna = "qna";
    public static final String _self = "self";
    public static final String _pcm = "pcm";
    public static final String _seats = "seats";
    public static final String _qoseats = "qoseats";
    public static final String _slideManager = "slideManager";
    public static final String _questionManager = "questionManager";
    public static final String _recorder = "recorder";
    public static final String _lcXmit = "lcXmit";
    public static final String _lcRecv = "lcRecv";
    public static final String _sensor = "sensor";

    /**
     * SlideViewerServerProxy.rpcReceive maps incoming indices to these calls: 0 to
     * cLoadMeasurements, 1 to cNewChatGroup, 2 to cSetupBranding, 3 to cShowInit and 4 to
     * cShowMain. Each call is made only after its arguments are read and messageReceived is
     * called.
     */
    public abstract void cShowInit();
    public abstract void cShowMain();
    /**
     * The four strings are read from the channel in exactly this order and passed on unchanged.
     */
    public abstract void cSetupBranding(String presLabel, String audLabel, String logoURL, String skinName);
    /**
     * g is passed on exactly as channel.getObject() returned it.
     */
    public abstract void cNewChatGroup(DistObject g);
    /**
     * The three ints arrive in this order; for values 3, 10 and 200 the proxy logs
     * cLoadMeasurements(3, 10, 200).
     */
    public abstract void cLoadMeasurements(int softwareVersion, int presTotal, int audTotal);
}
