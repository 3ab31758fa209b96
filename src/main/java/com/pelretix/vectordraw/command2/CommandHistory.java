package com.pelretix.vectordraw.command2;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.menu.EditorController;

import java.util.ArrayList;

public class CommandHistory {

  // pos is the index after the last undoable command;
  // commands from pos to the end can be redone.

  private boolean dirty = false;

  /** current command which is an assigned composite command, or not assigned command.
   * invariant - when active, not added to history. */
  private Action   active = null;

  // maximum number of commands kept in the history
  private final int capacity = App.getSettings().getMaxUndoSteps();

  /**
   * The undo stack, oldest first; pos splits it into undoable and redoable parts.
   */
  private final ArrayList<Action> commands = new ArrayList<Action>(capacity);
  private int pos = 0;  // top of stack
  private int revision = 0;


  /** If redos commands; clears the redo stack which  is (pos+1) to end.  */
  private void clearRedoTail() {
    if (canRedo() == false) {
      // nothing to clear
      return;
    }

    // Removes the entries from pos to the end, e.g. with size 5 and pos 3, entries 3 and 4 go.
    commands.subList(pos, size()).clear();
  }

  private int size() {
    return commands.size();
  }

  /** lowest element that can be undone. */
  private int floor() {
    return 0;
  }

  private void append(Action c) {
    // Callers must clear the redo tail first, so the new command always lands at the top.
    App.check(canRedo() == false);

    // drop the oldest command when full
    if (commands.size() == capacity) {
      // With a full history, the oldest command is dropped, so it can no longer be undone.
      commands.remove(0);
    }
    commands.add(c);
    // pos is set to the new size even after a removal, which keeps it at the top.
    pos = size();
  }

  /**
   * undo active command. array does not not change. does clear active command.
   *
   * @return true if cancelled.
   */
  public synchronized boolean cancelActive() {
    boolean didCancel = active == null ? false : true;
    if (didCancel) {
      // The active command was already applied by beginActive or addToBatch, so cancelling
      // reverses it.
      active.undo();
      active = null;
    }
    return didCancel;
  }

  /**
   * Appends the active batch.
   *
   * @return true if added.
   */
  public synchronized boolean commitActive() {
    if (active == null) {
      return false;
    }

    // Committing makes any redoable commands unreachable, so they are discarded first.
    clearRedoTail();
    append(active);
    dirty = true;

    // clear after
    active = null;
    return true;
  }

  /** Applies the command and adds it to the active command, turning the
   * active command into a batch if needed.
   * @param next
   * @return true is added to active.
   */
  public synchronized boolean addToBatch(Action next) {
    if (active == null) {
      return false;
    } else {
      CompositeAction batch = null;

      // active is top of stack, append to top
      if (active instanceof CompositeAction) {
        batch = (CompositeAction) active;
      } else {
        // replace active command with batch
        batch = new CompositeAction();
        batch.add(active);
      }

      // The command takes effect at once, although the batch enters history only on commitActive.
      next.apply();
      batch.add(next);
      active = batch;
      return true;
    }
  }

  /**
   * Get active command.
   * @return
   */
  public synchronized Action getActive() {
    return active;
  }

  /**
   * Applies the command and tracks it as the active command, cancelling any previous active command.
   *
   * @return
   */
  public synchronized boolean beginActive(Action batch) {
    if (batch == null) {
      return false;
    }

    // Only one command can be active; the previous one is reversed instead of being committed.
    if (active != null) {
      cancelActive();
    }

    batch.apply();
    active = batch;

    return true;

  }

  public synchronized boolean redo() {
    if (canRedo() == false) {
      return false;
    }

    // An uncommitted active change is undone before history moves, so the two do not mix.
    if (cancelActive()) {
      App.log("CommandHistory", "Redo, Active command cancelled");
    }

    // Redo happens before pos advances, because pos points at the next redoable command.
    commands.get(pos).redo();

    pos++;
    dirty = true;
    return true;
  }

  /**
   * Commits command to history instead of tracking it.
   *
   * @param command
   * @return
   */
  public synchronized boolean executeAndRecord(Action command) {
    if (command == null) {
      return false;
    } else {
      // Runs after append, so the command is already in history when apply runs.
      clearRedoTail();
      append(command);
      command.apply();
      dirty = true;
      return true;
    }
  }

  public synchronized boolean undo() {
    if (canUndo() == false) {
      return false;
    }

    if (cancelActive()) {
      App.log("CommandHistory", "Undo, Active command cancelled");
    }

    // Decremented first, because pos is one past the last undoable command.
    pos--;
    commands.get(pos).undo();
    dirty = true;
    return true;
  }

  public synchronized boolean canRedo() {
    return pos < size();
  }

  public synchronized boolean canUndo() {
    return pos > floor();
  }

  public synchronized void clear2() {
    commands.clear();
    dirty = false;
    // After clear, size is 0, so pos becomes 0 and neither undo nor redo is possible.
    pos = size();
  }

  /**
   * gets the most recent command.
   *
   * @return recent command of undo()
   */
  public synchronized Action getRecent() {
    if (canUndo() == false) {
      return null;
    }

    // Even this query cancels an active command, so calling it changes the document state.
    if (cancelActive()) {
      App.log("CommandHistory", "getRecent, Active command cancelled");
    }
    return commands.get(pos - 1);
  }

  public synchronized int getRevision() {
    return revision;
  }

  /**
   * recent is [ op1 op2 [op3 op4] ]. this returns op4.
   *
   * @return
   */
  public synchronized Action getRecentNotBatch() {
    if (canUndo() == false) {
      return null;
    }

    if (cancelActive()) {
      App.log("CommandHistory", "getRecentNotBatch, Active command cancelled");
    }
    Action recent = commands.get(pos - 1);
    // Descends through nested batches; an empty batch depends on what last returns.
    while (recent instanceof CompositeAction) {
      CompositeAction batch = (CompositeAction) recent;
      recent = batch.last();
    }
    return recent;
  }

  public synchronized int peekRedoId() {
    if (canRedo()) {
      return commands.get(pos).getIndex();
    } else {
      // -1 means there is nothing to redo.
      return -1;
    }
  }

  public synchronized int peekUndoId() {
    if (canUndo()) {
      return commands.get(pos - 1).getIndex();
    } else {
      return -1;
    }
  }

  public synchronized boolean isDirty() {
    return dirty;
  }

  /** True if the next redoable command is assigned. */
  public synchronized boolean isNextBatch() {
    if (canRedo() == false) {
      return false;
    }
    return commands.get(pos).isAssigned();
  }

  /** True if the most recent undoable command is assigned. */
  public synchronized boolean isRecentBatch() {
    if (canUndo() == false) {
      return false;
    }
    return commands.get(pos - 1).isAssigned();

  }

  /**
   * inject the view into the command objects for setting active layer etc.
   *
   * @param view
   */
  public synchronized void updateView(EditorController view) {
    // Only commands in history get the view; the active command is not updated.
    for (Action c : commands) {
      c.attach(view);
    }
  }

  public synchronized void markChanged(boolean isDirty) {
    this.dirty = isDirty;
    // Every call bumps the revision, even when isDirty does not change.
    revision++;
  }

}
