/*
 * String constants naming the list, marked-list and question item kinds.
 */
package solvovio.apps.annotation;

interface ItemTypeNames {
    String _list = "list";
    String _markedList = "markedList";
    String _question = "question";
}
