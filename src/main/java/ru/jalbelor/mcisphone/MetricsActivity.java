/*
 * Measures average response times from the configured server and prints them into a text view. The
 * host comes from the server address in the preferences; a single background thread then runs four
 * series of 16 GET requests to its metrics path with t=srv or t=db and len=1024 or 10240. Every
 * result line is posted to the main thread through a Handler, because views may only be changed
 * there. Failed requests are counted as errors rather than averaged.
 */
package ru.jalbelor.mcisphone;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.jalbelor.mcis.core.CisException;
import ru.jalbelor.mcis.core.CisPreferences;

public class MetricsActivity extends AppCompatActivity {
    private TextView metricsView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_metrics);
        // Edge-to-edge drawing lets content go under the system bars, so the root view is padded
        // by their insets.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        metricsView = findViewById(R.id.metricsResult);
        Button backButton = findViewById(R.id.btnMetricsBack);
        backButton.setOnClickListener(v -> {
            finish();
        });

        CisPreferences preferences = null;
        // Without preferences the error message is shown and no requests are made.
        try {
            preferences = CisPreferences.getInstance();
        } catch(CisException e) {
            metricsView.append("\r\n" + e.getMessage());
        }

        if(preferences != null) {
            final String serverHost = Uri.parse(preferences.getServerAddress()).getScheme() + "://" + Uri.parse(preferences.getServerAddress()).getEncodedAuthority();
            metricsView.append("\r\nЗамеры для "+serverHost);
            ExecutorService executor = Executors.newSingleThreadExecutor();
            Handler handler = new Handler(Looper.getMainLooper());

            executor.execute(new Runnable() {
                // Returns the milliseconds from just before opening the connection until the whole
                // body has been read, or -1 for a status of 400 or more or for any exception,
                // which is swallowed here. The body is read line by line and discarded, so the
                // time includes receiving it; only the connect timeout is set, at 5000 ms.
                public long send(String t, long len) throws CisException{
                    long waitTime = -1;
                    try {
                        String requestUrl = serverHost+"/proc/metrics?"+String.format("t=%s&len=%d",t,len);
                        URL url = new URL(requestUrl);
                        long fullStart = System.currentTimeMillis();
                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setConnectTimeout(5000);
                        urlConnection.setRequestMethod("GET");
                        urlConnection.setRequestProperty("User-Agent", "mCIS");
                        urlConnection.connect();
                        int responseCode = urlConnection.getResponseCode();
                        if(responseCode >= 400) {
                            urlConnection.disconnect();
                            return waitTime;
                        }
                        InputStream inputStream = urlConnection.getInputStream();
                        InputStreamReader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
                        try (BufferedReader bufferedReader = new BufferedReader(reader)) {
                            String line;
                            while ((line = bufferedReader.readLine()) != null) {
                            }
                        }
                        waitTime = System.currentTimeMillis() - fullStart;
                    } catch (Exception err) {
                    }
                    return waitTime;
                }
                @Override
                public void run() {

                    handler.post(() -> {
                        metricsView.append("\r\n1KБ запрос");
                    });

                    // Sum, error count and success count for a series of 16 requests; times 40 and
                    // 61 give l = 101, repCnt = 2 and an average of 50 after integer division.
                    long l = 0;
                    long errCnt = 0;
                    long repCnt = 0;
                    for(int i = 0; i < 16; i++) {
                        try {
                            long res = send("srv", 1024);
                            if(res >= 0) {
                                l += res;
                                repCnt++;
                            } else {
                                errCnt++;
                            }
                        } catch(Exception e) {
                            handler.post(() -> {
                                metricsView.append("\r\n Exception" + e.getMessage());
                            });
                            break;
                        }
                    }
                    // The average is printed only if at least one request succeeded, which also
                    // avoids dividing by zero.
                    if(repCnt > 0) {
                        l = l / repCnt;
                        // A fresh final copy is captured by the lambda because l is reassigned for
                        // the next series.
                        long finalL1 = l;
                        handler.post(() -> {
                            metricsView.append("... " + finalL1 + " мс");
                        });
                    }
                    if(errCnt > 0) {
                        long finalErrCnt = errCnt;
                        handler.post(() -> {
                            metricsView.append("\r\nОшибок : " + finalErrCnt);
                        });
                    }
                    // Second series: same endpoint and target, 10240 as len.
                    handler.post(() -> {
                        metricsView.append("\r\n10KБ запрос");
                    });
                    l = 0;
                    errCnt = 0;
                    repCnt = 0;
                    for(int i = 0; i < 16; i++) {
                        try {
                            long res = send("srv", 10240);
                            if(res >= 0) {
                                l += res;
                                repCnt++;
                            } else {
                                errCnt++;
                            }
                        } catch(Exception e) {
                            handler.post(() -> {
                                metricsView.append("\r\n Exception" + e.getMessage());
                            });
                            break;
                        }
                    }
                    if(repCnt > 0) {
                        l = l / repCnt;
                        long finalL = l;
                        handler.post(() -> {
                            metricsView.append("... " + finalL + " мс");
                        });
                    }
                    if(errCnt > 0) {
                        long finalErrCnt = errCnt;
                        handler.post(() -> {
                            metricsView.append("\r\nОшибок : " + finalErrCnt);
                        });
                    }

                    // Third and fourth series repeat the sizes with t=db; the labels show only the
                    // size, not the target.
                    handler.post(() -> {
                        metricsView.append("\r\n1KБ запрос");
                    });

                    l = 0;
                    errCnt = 0;
                    repCnt = 0;
                    for(int i = 0; i < 16; i++) {
                        try {
                            long res = send("db", 1024);
                            if(res >= 0) {
                                l += res;
                                repCnt++;
                            } else {
                                errCnt++;
                            }
                        } catch(Exception e) {
                            handler.post(() -> {
                                metricsView.append("\r\n Exception" + e.getMessage());
                            });
                            break;
                        }
                    }
                    if(repCnt > 0) {
                        l = l / repCnt;
                        long finalL1 = l;
                        handler.post(() -> {
                            metricsView.append("... " + finalL1 + " мс");
                        });
                    }
                    if(errCnt > 0) {
                        long finalErrCnt = errCnt;
                        handler.post(() -> {
                            metricsView.append("\r\nОшибок : " + finalErrCnt);
                        });
                    }
                    handler.post(() -> {
                        metricsView.append("\r\n10KБ запрос");
                    });
                    l = 0;
                    errCnt = 0;
                    repCnt = 0;
                    for(int i = 0; i < 16; i++) {
                        try {
                            long res = send("db", 10240);
                            if(res >= 0) {
                                l += res;
                                repCnt++;
                            } else {
                                errCnt++;
                            }
                        } catch(Exception e) {
                            handler.post(() -> {
                                metricsView.append("\r\n Exception" + e.getMessage());
                            });
                            break;
                        }
                    }
                    if(repCnt > 0) {
                        l = l / repCnt;
                        long finalL = l;
                        handler.post(() -> {
                            metricsView.append("... " + finalL + " мс");
                        });
                    }
                    if(errCnt > 0) {
                        long finalErrCnt = errCnt;
                        handler.post(() -> {
                            metricsView.append("\r\nОшибок : " + finalErrCnt);
                        });
                    }

                }
            });
            // The queued task still runs to the end; shutdown only lets the thread stop
            // afterwards.
            executor.shutdown();
        }
    }
}
