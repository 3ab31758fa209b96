/*
 * Keeps the editor's work recoverable. startSave() stores the editor in a static slot and starts
 * this IntentService; onHandleIntent() then records, on a worker thread, either the path of the
 * document's own file or the path of a copy saved to the restore directory. Both paths live under
 * two keys in a private SharedPreferences group. hasRestoreState() reports whether either key is
 * set, readRestoreState() loads the recorded document, and clearRestoreState() wipes both keys and
 * the pending editor. The static methods and onHandleIntent all lock one shared object, so their
 * locked sections never interleave.
 */
package com.pelretix.vectordraw;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.pelretix.vectordraw.drawing.Document;
import com.pelretix.vectordraw.document.DrawingDocument;
import com.pelretix.vectordraw.file.AppStorage;
import com.pelretix.vectordraw.menu.EditorController;

import java.io.File;
import java.io.IOException;

public class ServiceBackgroundSave extends IntentService {

    private final static Object lock= new Object();
    /**
     * Holds only the editor from the latest startSave, so a newer call replaces one not yet
     * handled. onHandleIntent sets it to null after saving, so extra queued intents find null and
     * return.
     */
    private static EditorController pendingDrawing;

    public ServiceBackgroundSave() {
        super("ServiceBackgroundSave");
    }

    @SuppressLint("NewApi")
    public static void clearRestoreState(final ActivityDrawingEditor activity) {

        synchronized (lock) {

            SharedPreferences sp = activity.getSharedPreferences("ServiceBackgroundSave", Context.MODE_PRIVATE);
            SharedPreferences.Editor spEdit = sp.edit();

            // Putting null removes the key, so getString then returns its null default.
            spEdit.putString("RestoreDocPath", null);
            spEdit.putString("RememberDocPath", null);

            // Where SDK_INT is at least 9, apply() writes asynchronously; otherwise the blocking
            // commit() is used.
            if (Build.VERSION.SDK_INT >= 9) {
                spEdit.apply();
            } else {
                spEdit.commit();
            }

            // Dropping the pending editor turns a queued save into a no-op.
            pendingDrawing= null;
        }
    }

    public static boolean hasRestoreState(final AppActivity activity) {

        synchronized (lock) {
            final SharedPreferences sp = activity.getSharedPreferences("ServiceBackgroundSave", Context.MODE_PRIVATE);
            final String restore_doc_path = sp.getString("RestoreDocPath", null);
            final String remember_doc_path = sp.getString("RememberDocPath", null);

            // Either key being set counts as a restore state.
            return restore_doc_path != null || remember_doc_path != null;
        }
    }

    public static RestoreState readRestoreState(final ActivityDrawingEditor activity) {

        synchronized (lock) {
            App.log("ServiceBackgroundSave", "~ ReadRestoreState ~");
            SharedPreferences sp = activity.getSharedPreferences("ServiceBackgroundSave", Context.MODE_PRIVATE);
            String restore_doc_path = sp.getString("RestoreDocPath", null);
            String remember_doc_path = sp.getString("RememberDocPath", null);

            File restore_file = null;

            Document drawing = null;
            boolean restore = true;

            // The remembered path takes priority. When it is set, the restore path is never
            // consulted, even if the remembered file is missing or fails to load.
            if (remember_doc_path != null) {
                restore_file = new File(remember_doc_path);
                if (restore_file.exists() && restore_file.canRead()) {
                    App.log("ServiceBackgroundSave", "Restore Remember Document : " + remember_doc_path);

                    DrawingDocument drawing_doc = new DrawingDocument(restore_file);

                    try {
                        drawing = drawing_doc.loadDrawing();
                    } catch (IOException ioEx) {
                        ioEx.printStackTrace();
                        clearRestoreState(activity);
                        App.showMessage("Error Restoring Drawing", true);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        clearRestoreState(activity);
                        App.showMessage("Error Restoring Drawing", true);
                    }
                }

                // A null drawing here means the file was missing, unreadable or failed to load;
                // both keys are cleared, so the next hasRestoreState() returns false. A loaded
                // remembered document sets the restored flag to false.
                if (drawing != null) {
                    restore = false;
                } else {
                    clearRestoreState(activity);
                    return null;
                }

            } else if (restore_doc_path != null) {

                restore_file = new File(restore_doc_path);
                if (restore_file.exists() && restore_file.canRead()) {
                    App.log("ServiceBackgroundSave", "Restore Document : " + restore_doc_path);

                    DrawingDocument drawing_doc = new DrawingDocument(restore_file);

                    try {
                        // The restore copy is read with loadRestoreDrawing, and the restored flag
                        // stays true.
                        drawing = drawing_doc.loadRestoreDrawing();
                    } catch (IOException ioEx) {
                        ioEx.printStackTrace();
                        clearRestoreState(activity);
                        App.showMessage("Error Restoring Drawing", true);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        clearRestoreState(activity);
                        App.showMessage("Error Restoring Drawing", true);
                    }
                }

                if (drawing == null) {
                    clearRestoreState(activity);
                    return null;
                }
            } else {
                // With neither key set, there is nothing to restore and nothing is cleared.
                return null;
            }

            return new RestoreState(drawing, restore);
        }
    }

    public static void startSave(final ActivityDrawingEditor activity, final EditorController drawing) {

        synchronized (lock) {

            pendingDrawing = drawing;
        }

        // startService runs outside the lock; the service reads pendingDrawing again under the
        // lock when it handles the intent.
        Intent intent = new Intent(activity, ServiceBackgroundSave.class);
        activity.startService(intent);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onHandleIntent(Intent intent) {

        synchronized (lock) {

            EditorController drawing= pendingDrawing;

            if (drawing == null) {
                return;
            }

            // The locks are always taken in this order: the class lock, then the editor's save
            // lock, then its draw lock.
            synchronized (drawing.getSaveLock()) {

                synchronized (pendingDrawing.lockManager.getLockDraw()) {


                    File remember_file = null;

                    // The document's own file path is remembered only when the editor is not busy
                    // and the document has a file.
                    if (!pendingDrawing.isBusy()) {
                        final Document drawing_doc = pendingDrawing.getDocument();
                        if (drawing_doc != null) {
                            DrawingDocument drawing_file = drawing_doc.getFile();
                            if (drawing_file != null) {
                                remember_file = drawing_file.getFile();
                            }
                        }
                    }

                    File restore_file = null;

                    // Otherwise the document is saved as restore.ivydraw in the restore directory,
                    // and openFile(null) is called first when the document has no file yet. An
                    // IOException is only printed, and the restore path is still recorded below.
                    if (remember_file == null) {
                        {
                            final Document drawing_doc = pendingDrawing.getDocument();
                            if (drawing_doc != null) {
                                restore_file = new File(AppStorage.getRestoreDir(), "restore.ivydraw");
                                if (drawing_doc.getFile() == null) {
                                    drawing_doc.openFile(null);
                                }
                                try {
                                    drawing_doc.getFile().saveDrawingAs(restore_file);
                                } catch (IOException ioEx) {
                                    ioEx.printStackTrace();
                                }
                            }
                        }
                    }

                    SharedPreferences sp= getSharedPreferences("ServiceBackgroundSave", Context.MODE_PRIVATE);
                    SharedPreferences.Editor spEdit= sp.edit();

                    // When a document exists, exactly one of the two keys ends up set; with no
                    // document, both are cleared.
                    if (restore_file != null) {
                        spEdit.putString("RestoreDocPath", restore_file.toString());
                    } else {
                        spEdit.putString("RestoreDocPath",null);
                    }

                    if (remember_file != null) {
                        spEdit.putString("RememberDocPath", remember_file.toString());
                    } else {
                        spEdit.putString("RememberDocPath",null);
                    }

                    if (Build.VERSION.SDK_INT >= 9) {
                        spEdit.apply();
                    } else {
                        spEdit.commit();
                    }
                }
            }

            pendingDrawing= null;
        }

    }

    /**
     * drawing is the loaded document; restored is true when it came from the restore copy and
     * false when it came from the remembered file.
     */
    public static class RestoreState {

        public RestoreState(Document drawing, boolean restore) {

            this.drawing= drawing;
            this.restored= restore;
        }

        Document drawing;
        boolean restored;
    }

}
