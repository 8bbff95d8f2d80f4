/*
 * Callback that reports with a boolean whether publishing completed. It also holds shared string
 * keys for recording, cycling, phone, alert, owner, publishing and log settings.
 */
package solvovio.apps.annotation;

interface PublishingListener {
    public static final String _recording = "recording";
    public static final String _cycling = "cycling";
    public static final String _phoning = "phoning";
    public static final String _phoneAllowed = "phoneAllowed";
    public static final String _phoneRecState = "phoneRecState";
    public static final String _alertLevel = "alertLevel";
    public static final String _ownerGuid = "ownerGuid";
    public static final String _publishing = "publishing";
    public static final String _logEmpty = "logEmpty";
    public static final String _logFileDirName = "logFileDirName";
    public static final String _recordingStatus = "recordingStatus";
    /**
     * The constant's name and value differ: _publishingStatus holds "publishStatus".
     */
    public static final String _publishingStatus = "publishStatus";
    public static final String _phoneStatus = "phoneStatus";
    public static final String _phoneCCNumStr = "phoneCCNumStr";
    public static final String _phoneIgnoreLines = "phoneIgnoreLines";

    void cPublishComplete(boolean completed);
}
