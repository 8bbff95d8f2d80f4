package solvovio.apps.annotation;

/**
 * Client-side interface of a poll slide.
 */

interface PollSlideClient
{
    String _showResults	= "showResults";

    // IntC semantics: boolean value for poll open/closed
    String _pollsOpen	= "pollsOpen";

    // IntC semantics: value of the current vote, -1 for removed vote
    String _pollChoice	= "pollChoice";

    // boolean value for edit mode
    String _editing		= "editing";

    String _definition 	= "definition";

    /**
     * Callbacks to the client: choice counts arrive as strings here, but as ints in cSetResults.
     */
    void cSetChoices(String msg, String[] choiceCounts);
    void cSetResults(int[] data);
};
