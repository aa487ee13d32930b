/*
 * Runnable that marks its ConnectionRequest as loading, then passes it to
 * ConnectionRequestTask.startSearchWithDefaults with the owner's talnolorContext and parentScreen.
 */
package de.talnolor.main;

class LoadTask implements Runnable {
  final ConnectionOverview owner;
  final ConnectionRequest task;
  LoadTask(ConnectionOverview owner, ConnectionRequest task) {
    this.owner = owner;
    this.task = task;
  }
  @Override
  public void run() {
    task.setLoading(true);
    // start Task
    ConnectionRequestTask.startSearchWithDefaults(owner.talnolorContext, task, owner.parentScreen);
  }   // run
}
