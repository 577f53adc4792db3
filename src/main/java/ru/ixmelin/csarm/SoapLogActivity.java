/*
 * Shows the stored SOAP exchange log, filtered by a command chosen in a spinner. onCreate and
 * every selection start a thread that waits for the log table view to exist and then posts a pass
 * to the UI thread. That pass wires the floating button to clear the log and close the screen.
 * Unless the first spinner entry is chosen, it also rebuilds the table from getSoapLog for that
 * command, one row per cursor row with date, command, request and result.
 */
package ru.ixmelin.csarm;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Date;

public class SoapLogActivity extends AppCompatActivity {

    /**
     * Built with the activity on the UI thread, so runnables the worker threads post through it
     * run on the UI thread.
     */
    private final Handler myHandler = new Handler();
    private Spinner commandSpinner;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_soap_log);

        commandSpinner = (Spinner)findViewById(R.id.log_command_spinner);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getBaseContext(), R.array.commands, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        commandSpinner.setAdapter(adapter);
        // At position 0 no log is loaded: the pass skips the query and leaves the table as it is.
        commandSpinner.setSelection(0);

        commandSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateInBackground();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                updateInBackground();
            }
        });

        // The spinner can also report its initial selection to the listener, so two passes may run
        // on start. Each empties the table before filling it, so the last one decides what shows.
        updateInBackground();
    }

    protected void updateInBackground() {
        final Thread downloadThread = new Thread(new Runnable() {
            public void run() {
                boolean cont = false;
                // Checks for the table once a second off the UI thread. The sleep follows every
                // check, the successful one too, so each pass posts at least one second after the
                // call. An interrupt is printed and the polling goes on.
                while (!cont)
                    try {
                        cont = findViewById(R.id.log_table) != null;
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                myHandler.post(new Runnable() {
                    public void run() {

                        final Context context = getBaseContext();
                        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab_log);

                        if (fab != null) {
                            // Set again on every pass, replacing the previous listener; clearing
                            // the log finishes the activity rather than redrawing an empty table.
                            fab.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    SqlDataManager sqlDataManager = SqlDataManager.getManager(context);
                                    sqlDataManager.clearLog();
                                    finish();
                                }
                            });
                        }

                        SqlDataManager sqlDataManager = SqlDataManager.getManager(context);

                        // The selection is read when the posted pass runs, so a pass started for
                        // an earlier selection shows the current one.
                        if (commandSpinner.getSelectedItemPosition() != 0) {
                            String value = (String) commandSpinner.getSelectedItem();
                            Cursor cursor = sqlDataManager.getSoapLog(value);

                            TableLayout tableLayout = (TableLayout) findViewById(R.id.log_table);
                            if (tableLayout != null)
                                tableLayout.removeAllViews();

                            while (cursor.moveToNext()) {

                                LayoutInflater inflater = LayoutInflater.from(context);
                                TableRow tr = (TableRow) inflater.inflate(R.layout.soap_log_row, null);

                                RelativeLayout rl = (RelativeLayout) tr.findViewById(R.id.log_description);

                                TextView logDate = (TextView) rl.findViewById(R.id.log_date);
                                // SoapDate holds milliseconds, shown through Date.toString in the
                                // device's default time zone.
                                logDate.setText((new Date(cursor.getLong(cursor.getColumnIndexOrThrow("SoapDate")))).toString());

                                TextView logCommand = (TextView) rl.findViewById(R.id.log_command);
                                logCommand.setText(cursor.getString(cursor.getColumnIndexOrThrow("SoapCommand")));

                                TextView logRequest = (TextView) rl.findViewById(R.id.log_request);
                                logRequest.setText(cursor.getString(cursor.getColumnIndexOrThrow("SoapRequest")));

                                TextView logResult = (TextView) rl.findViewById(R.id.log_result);
                                logResult.setText(cursor.getString(cursor.getColumnIndexOrThrow("SoapResult")));

                                // A row is only added when the table was found; the cursor is
                                // still walked and closed either way.
                                if (tableLayout != null)
                                    tableLayout.addView(tr);
                            }
                            cursor.close();
                        }
                    }
                });
            }
        });
        downloadThread.start();
    }
}
