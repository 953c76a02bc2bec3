/*
 * Stand-in for the provider of the separately installed tasks app (com.lorririo.fliqtasks), which
 * the host (Robolectric) lacks. It works as the notes app's (NotesStore), with tasks in place of
 * notes: each task inserted, updated or deleted is recorded in adds, modifies or deletes.
 */
package com.lorririo.stubs;

public class TasksStore extends NotesStore {

	@Override
	protected String[] schema() {
		return new String[] {
			"CREATE TABLE tasks (_id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, category TEXT, title TEXT, taskBody TEXT,"
				+ " creationDate TEXT, modificationDate TEXT, completeDate TEXT, dueDate TEXT, priority TEXT, status TEXT, url TEXT)",
			CATEGORIES, ADDS, MODIFIES, DELETES,
		};
	}

	@Override
	protected String items() {
		return "tasks";
	}
}
