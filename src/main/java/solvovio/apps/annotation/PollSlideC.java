/*
 * Client-side model of a poll slide: the server sends the question and choices through cSetChoices
 * and the tallies through cSetResults, and views are notified with NOTIFY_CHOICES or
 * NOTIFY_RESULTS. The user's vote and the open, results and editing flags live in shared parts
 * that the server reaches by name through rpcConnect. Commands back to the server go through the
 * stub only while connected.
 */
package solvovio.apps.annotation;

import java.io.IOException;

import solvovio.parts.IntC;
import solvovio.parts.StringC;
import solvovio.rpc.Channel;
import solvovio.rpc.DistObject;
import solvovio.rpc.Proxy;

public
class PollSlideC extends SlideC
implements PollSlideClient {

  public static final String type = "poll";
  public String getType() {
    return type;
  }

  VotingProxy stub;
  IntC pollChoice = new IntC();
  IntC pollsOpen = new IntC();
  IntC showResults = new IntC();
  IntC editing = new IntC();
  StringC definition = new StringC();

  String question;
  int numChoices;
  String[] choices;
  int[] choiceCounts;
  int[] choicePercents;

  protected void rpcStart(Channel bc) throws IOException {
    stub = new VotingProxy(this, bc);
  }
  protected void rpcEnd(Proxy p) {
    stub = null;
  }

  /**
   * Unknown operation names yield null.
   */
  public DistObject rpcConnect(String op, Proxy p) {
    if (op.equals("pollChoice")) {
      return pollChoice;
    } else if (op.equals("pollsOpen")) {
      return pollsOpen;
    } else if (op.equals("showResults")) {
      return showResults;
    } else if (op.equals("editing")) {
      return editing;
    } else if (op.equals("definition")) {
      return definition;
    }
    return null;
  }

  public void cSetChoices(String s, String[] vals) {
    question = s;
    choices = vals;
    numChoices = vals.length;
    choiceCounts = new int[numChoices];
    choicePercents = new int[numChoices];
    // A new set of choices clears the local vote; -1 means no choice.
    pollChoice.setValue(-1L);
    notifyViews(NOTIFY_CHOICES);
  }

  public void cSetResults(int[] vals) {
    // Results must match the current number of choices, so cSetChoices has to come first.
    if (vals.length != numChoices) {
      throw new IllegalArgumentException();
    }
    for (int i = 0; i < numChoices; i++) {
      choiceCounts[i] = vals[i];
    }
    computePercentages(choiceCounts, choicePercents);
    notifyViews(NOTIFY_RESULTS);
  }

  /**
   * Rounds each share to the nearest whole percent, since (200*cnt + sum) / (2*sum) equals
   * 100*cnt/sum + 1/2 truncated; counts {1, 2} give sum 3 and percents (203/6, 403/6) = (33, 67).
   * Zero counts skip the division, so all-zero counts give all zeros with no divide by zero;
   * rounded values need not total 100, for example {1, 1, 1} gives 33 each. Returns the total
   * count.
   */
  static int computePercentages(int[] counts, int[] percents) {
    int len = counts.length;
    int sum = 0;
    for (int i = 0; i < len; i++) {
      sum += counts[i];
    }
    int twosum = 2 * sum;
    for (int i = 0; i < len; i++) {
      int cnt = counts[i];
      percents[i] = cnt > 0 ? (200*cnt + sum) / twosum : 0;
    }
    return sum;
  }

  public int getNumChoices() {
    return numChoices;
  }

  public boolean isPollOpen() {
    return pollsOpen.getBoolean();
  }

  public void setVote(int i) {
    pollChoice.setValue(i);
  }
  public void clearVotes() {
    if (stub != null) {
      stub.sClearVotes();
    }
  }

  public void startEdit() {
    if (stub != null) {
      stub.sStartEdit();
    }
  }

  public void endEdit(boolean save) {
    if (stub != null) {
      stub.sEndEdit(save);
    }
  }

  static final int MAX_CHOICES = 5;

  static final int NOTIFY_RESULTS = 1;
  static final int NOTIFY_CHOICES = 2;

}
