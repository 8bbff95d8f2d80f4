/*
 * Names the string keys for question and floor state, and the two callbacks that hand a client its
 * owner, floor group and Q&A objects, or a chat to open.
 */
package solvovio.apps.annotation;

import solvovio.rpc.DistObject;

interface QuestionClient {

    public static final String _question = "question";
    public static final String _answer = "answer";
    public static final String _raised = "raised";
    public static final String _nSelected = "nSelected";
    public static final String _filtered = "filtered";
    public static final String _hasFloor = "hasFloor";
    public static final String _dismissed = "dismissed";
    public static final String _queueCount = "queueCount";
    public static final String _markedCount = "markedCount";
    public static final String _queuePlace = "queuePlace";
    /**
     * The key string is qEnabled, not the constant's name.
     */
    public static final String _questionsEnabled = "qEnabled";
    public static final String _group = "group";
    public static final String _occupant = "occupant";

    void cSetInfo(DistObject owner, DistObject floorGroup, 
		  DistObject qna);

    void cOpenChat(DistObject c);

}	// interface
