/*
 * Shows stored messages as a table in the messages tab and keeps it in step with the local
 * database. A background thread posts a refresh every 5 s while work is true. Each refresh runs on
 * the UI thread: it reads all messages through SqlDataManager, merges them into messageArrayList
 * by their MessageDate string, then adds, updates or removes table rows. Each row's view id is
 * built from its Message's iterator number, which ties the cached list to the views. The lifecycle
 * methods set and clear work, and that flag decides when the thread stops.
 */
package ru.ixmelin.csarm;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

public class MessagesActivity extends MainAppActivity.PlaceholderFragment {
    /**
     * Static, so numbers keep rising across fragment instances and across clearTable; each new
     * Message takes the next one, which keeps row ids distinct.
     */
    private static int mainIterator = 0;
    /**
     * Bound to the main thread, where this fragment is created, so the database read and view
     * changes in getShowMessages run there.
     */
    private final Handler myHandler = new Handler();
    /**
     * Cache of displayed messages; an entry whose id was blanked has had its row removed from the
     * table.
     */
    private ArrayList<Message> messageArrayList = new ArrayList<MessagesActivity.Message>();
    /**
     * Widest a message text may be, derived from the screen width in onCreate.
     */
    private int displayWidth;
    /**
     * Set in onCreateView; every table method finds messages_table through it.
     */
    private View myFragmentView;
    /**
     * Stops the polling thread at its next pass. onResume starts a new thread only when the
     * earlier one has ended, so a thread that is still sleeping goes on instead.
     */
    private volatile boolean work = true;
    private Thread pollingThread;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Установка размеров по ширине экрана
        Resources resources = getResources();
        //Ширина экрана
        int width = resources.getDisplayMetrics().widthPixels;
        // The division truncates first: a 1080 px screen gives 10 * 80 = 800, not 864.
        displayWidth = (width / 100) * 80;

        updateInBackground();
    }

    protected void updateInBackground() {
        // A thread that is still running, such as one sleeping after onPause, is kept, so each
        // fragment runs at most one polling loop.
        if (pollingThread != null && pollingThread.isAlive()) {
            return;
        }
        pollingThread = new Thread(new Runnable() {
            public void run() {
                do {
                    if (work) {
                        try {
                            getShowMessages();

                            // An interrupt is only logged and the loop goes on; only work turning
                            // false stops it.
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        break;
                    }
                } while (true);
            }
        });
        pollingThread.start();
    }

    private void getShowMessages(){
        // Everything below runs on the UI thread; the polling thread only schedules it.
        myHandler.post(new Runnable() {
            @Override
            public void run() {
                Context context = getContext();
                SqlDataManager sqlDataManager = SqlDataManager.getManager(context);
                Cursor cursor;
                try {
                    cursor = sqlDataManager.getMessages();
                    // A null cursor or a failing query skips this pass and leaves the table as it
                    // is.
                    if (cursor == null) return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                // readIds gathers the keys seen in this pass. Entries the cursor no longer returns are
                // later marked for removal.
                ArrayList<String> readIds = new ArrayList<String>();
                try {
                    while (cursor.moveToNext()) {
                        boolean founded = false;
                        String mesageTime = cursor.getString(cursor.getColumnIndexOrThrow("MessageDate"));
                        if (messageArrayList.size() != 0) {
                            for (Message message : messageArrayList) {
                                // Messages are keyed by the MessageDate string, so two rows with
                                // the same date count as one message, and the later row's text and
                                // theme overwrite the earlier one's.
                                if (message.id.equals(mesageTime)) {
                                    //если сообщение есть, обновляем его
                                    message.text = cursor.getString(cursor.getColumnIndexOrThrow("MessageText"));
                                    message.theme = cursor.getString(cursor.getColumnIndexOrThrow("MessageTheme"));
                                    founded = true;
                                    break;
                                }
                            }

                            if (!founded) {
                                //если сообщения нет добавляем его
                                messageArrayList.add(new Message(mainIterator, cursor.getString(cursor.getColumnIndexOrThrow("MessageDate")), cursor.getString(cursor.getColumnIndexOrThrow("MessageTheme")), cursor.getString(cursor.getColumnIndexOrThrow("MessageText")), cursor.getLong(cursor.getColumnIndexOrThrow("MessageDate"))));
                                // Numbers grow by one for each new message; for example, the first
                                // three messages ever seen get 0, 1 and 2.
                                mainIterator++;
                            }
                            readIds.add(mesageTime);
                        } else {
                            //если ArrayList пуст то добавляем данные сразу
                            messageArrayList.add(new Message(mainIterator, cursor.getString(cursor.getColumnIndexOrThrow("MessageDate")), cursor.getString(cursor.getColumnIndexOrThrow("MessageTheme")), cursor.getString(cursor.getColumnIndexOrThrow("MessageText")), cursor.getLong(cursor.getColumnIndexOrThrow("MessageDate"))));
                            mainIterator++;
                            readIds.add(mesageTime);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // The messages not read aren't gone: this pass marks none of them deleted
                    cursor.close();
                    return;
                }
                cursor.close();
                //Удаляем/показываем сообщения исходя из загруженного списка
                if (!messageArrayList.isEmpty()) {
                    //Удаляем если сообщение не загруженно в списке
                    for (Message message : messageArrayList) {
                        boolean deleteMessage = true;
                        for (String id : readIds) {
                            if (id.equals(message.id)) {
                                deleteMessage = false;
                                break;
                            }
                        }
                        // Blanked entries stay in the list; later passes call deleteRow on them
                        // again, and it finds no row and does nothing.
                        if (deleteMessage) message.id = "";
                    }
                    try {
                        //Процедура добавления сообщения на таблицу
                        for (Message message : messageArrayList) {
                            if (message.id.equals("")) {
                                // addRow both creates missing rows and refreshes existing ones, so
                                // every kept message is redrawn on each pass.
                                deleteRow(message.iterator);
                            } else {
                                addRow(message.iterator, message.date, message.time, message.theme, message.text, message.dataTimeMils);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Reached only when the cursor returned no rows and nothing was cached; both
                    // the list and the table are emptied.
                    clearTable();
                }
            }
        });
    }

    private void clearTable(){
        messageArrayList.clear();
        TableLayout tableLayout = (TableLayout) myFragmentView.findViewById(R.id.messages_table);
        tableLayout.removeAllViews();
    }

    private void addRow(int id, String date, String time, String theme, String text, long dataTimeMils) {
        boolean updating = true;
        TableLayout tableLayout = (TableLayout) myFragmentView.findViewById(R.id.messages_table);
        // Row ids are the iterator with "0000" appended: iterator 7 gives 70000 and iterator 12
        // gives 120000.
        TableRow tr = (TableRow) tableLayout.findViewById(Integer.parseInt(Integer.toString(id) + "0000"));
        if (tr == null) {
            //Если не обновляем, то создаем
            updating = false;
            tr = (TableRow) LayoutInflater.from(getContext()).inflate(R.layout.message_row, null);
            tr.setId(Integer.parseInt(Integer.toString(id) + "0000"));
            RelativeLayout rl = (RelativeLayout) tr.findViewById(R.id.message_content);
            rl.setId(id);
            rl.setClickable(false);
        }

        TextView tvDate = (TextView) tr.findViewById(R.id.message_date);
        tvDate.setText(date);

        TextView tvTime = (TextView) tr.findViewById(R.id.message_time);
        tvTime.setText(time);

        TextView tvTheme = (TextView) tr.findViewById(R.id.message_theme);
        tvTheme.setText(theme);

        TextView tvText = (TextView) tr.findViewById(R.id.message_text);
        tvText.setText(text);
        // A freshly inflated row has not been measured yet, so the time view's width counts as 0:
        // with displayWidth 800, the text gets at most 700 px.
        tvText.setMaxWidth(displayWidth - tvTime.getMeasuredWidth() - 100);

        // Only new rows are added; an updated row is already in the table and just has its layout
        // refreshed.
        if (!updating) tableLayout.addView(tr);
        tableLayout.updateViewLayout(tr, tr.getLayoutParams());
    }

    private void deleteRow(int id) {
        TableLayout tableLayout = (TableLayout) myFragmentView.findViewById(R.id.messages_table);
        TableRow row = (TableRow) tableLayout.findViewById(Integer.parseInt(Integer.toString(id) + "0000"));
        // A missing row is ignored, so deleting the same id twice has no further effect.
        if (row != null) tableLayout.removeView(row);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //inflate используется чтобы связать xml-разметку и java-код для дальнейшего ее использования
        myFragmentView = inflater.inflate(R.layout.activity_messages, container, false);
        return myFragmentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart and onResume set the flag; onPause and onStop clear it, and the loop ends at its
        // next check.
        work = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        work = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        work = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        work = true;
        // Restarts polling after a pause; the guard in updateInBackground keeps a thread that is
        // still running.
        updateInBackground();
    }

    /**
     * One cached message: iterator ties it to its table row, and id is the MessageDate string that
     * matches it to database rows.
     */
    class Message {
        public int iterator;
        public String id;
        public String theme;
        public String text;
        public String date;
        public String time;
        public long dataTimeMils;

        public Message(int iterator, String id, String theme, String text, long dataTimeMils) {
            this.iterator = iterator;
            this.id = id;
            this.theme = theme;
            this.text = text;
            // Date and time are formatted once, in the device's default time zone, from the same
            // millisecond value: 0 gives 01.01.1970 and 00:00 when that zone is UTC.
            this.date = DateFormat.format("dd.MM.yyyy", new Date(dataTimeMils)).toString();
            this.time = DateFormat.format("HH:mm", new Date(dataTimeMils)).toString();
            this.dataTimeMils = dataTimeMils;
        }
    }
}
