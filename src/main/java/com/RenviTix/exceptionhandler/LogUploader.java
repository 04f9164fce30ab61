/*
 * Collects crash log blocks in a queue and sends them to a log server in batches.
 * postLogTextToServer only enqueues; on its first call it also starts a Timer that runs
 * flushLogCache at once and then every FLUSH_INTERVAL seconds on the timer's own thread. Each
 * flush joins all queued blocks into one list. postLogTextToServerInternal turns that list into a
 * newline-joined body, gzips it when long, and POSTs it with up to three attempts, tagged with a
 * per-upload LOG-ID and a SESSION-ID read once in the constructor. Blocks leave the queue only
 * after the server answers with err 0.
 */
package com.renvitix.exceptionhandler;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class LogUploader {

    /**
     * Counter behind the LOG-ID header, starting at 1; it is incremented once per upload call, so
     * all retries of one upload carry the same value.
     */
    private AtomicInteger logId = new AtomicInteger(0);
    /**
     * Unbounded FIFO of log blocks, filled by postLogTextToServer and emptied only by
     * flushLogCache, so removals happen only on the timer thread.
     */
    private BlockingQueue<List<String>> logCacheQueue = new LinkedBlockingQueue<>();
    private static final int FLUSH_INTERVAL = 3; // 3 second
    private Timer flushTimer;
    /**
     * True for the length of a flush; a timer run that finds it set returns without sending.
     */
    private AtomicBoolean isSendingLog = new AtomicBoolean(false);
    /**
     * Stays empty when the constructor got a null Context, and that empty value is then sent as
     * the SESSION-ID header.
     */
    private String SessionId = "";
    private final String LogSessionIdName = "LogSessionId";

    LogUploader(Context context) {
        this.SessionId = getOrCreateSessionId(context);
        Log("LogUploader id: " + this.SessionId);
    }

    /**
     * Reuses the id stored under LogSessionIdName in the "LogSessionIdPref" file, and creates and
     * stores a new one only when the stored value is missing or empty.
     */
    private String getOrCreateSessionId(Context context) {
        String sessionId = "";
        SharedPreferences preferences = context != null ? context.getSharedPreferences("LogSessionIdPref", Context.MODE_PRIVATE) : null;
        if (preferences != null) {
            sessionId = preferences.getString(LogSessionIdName, "");
            if (sessionId.isEmpty()) {
                sessionId = generateUniqueSessionId(preferences);
            }
        }

        return sessionId;
    }

    private String generateUniqueSessionId(SharedPreferences preferences) {
        // Form is "device_<current millis>_<0..999>"; the random suffix separates ids made in the
        // same millisecond.
        String uniqueID = "device_" + System.currentTimeMillis() + "_" + new Random().nextInt(1000);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(LogSessionIdName, uniqueID);
        editor.apply(); // 可以选择使用apply()或commit()

        return uniqueID;
    }

    /**
     * 将日志加入缓存队列，由定时器定期发送到日志服务器
     */
    public synchronized void postLogTextToServer(List<String> logText) {

        // 将logText加入缓存队列
        logCacheQueue.offer(logText);

        // 更新 logCacheQueue 如果定时器未初始化，则创建一个定时器用于定期清洗缓存队列
        if (flushTimer == null) {
            // Created lazily on the first post and never cancelled; the method's synchronization
            // keeps two concurrent first calls from each starting a timer.
            flushTimer = new Timer();

            // 定期清洗缓存
            flushTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Catching here keeps one failed flush from killing the Timer thread, which
                    // would stop all later flushes.
                    try {
                        // 清洗缓存
                        flushLogCache();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 0, FLUSH_INTERVAL * 1000);
        }
    }

    private void flushLogCache() {
        // 如果缓存队列为空或正在发送日志，则直接返回
        if (logCacheQueue.isEmpty() || isSendingLog.get()) {
            return;
        }

        // 缓存过多时直接清空
        if (logCacheQueue.size() > 600) {
            // When more than 600 blocks are queued, all of them are dropped unsent.
            logCacheQueue.clear();
            return;
        }

        int offerSize = 0;

        // 缓存队列非空且没有正在发送日志，则将缓存队列中的日志合并成一个完整的日志文本
        List<String> completeLogText = new ArrayList<>();
        // The copy fixes the batch, so blocks offered while the send is running are not part of
        // it; offerSize counts only the copied blocks.
        List<List<String>> copyOfQueue = new ArrayList<>(logCacheQueue);
        for (List<String> queueItem : copyOfQueue) {
            completeLogText.addAll(queueItem);
            offerSize++;
        }

        try {
            isSendingLog.set(true);
            if(postLogTextToServerInternal(completeLogText)) {
                // 将发送成功的上报日志包移除列表
                for (int i = 0; i < offerSize; i++) {
                    // The queue is FIFO and only this thread removes from it, so polling offerSize
                    // times removes exactly the sent blocks and leaves newer ones for the next
                    // tick. On failure nothing is removed, and the same blocks are resent three
                    // seconds later together with any new ones.
                    logCacheQueue.poll();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            isSendingLog.set(false);
        }
    }

    /**
     * 发送本地日志到指定地址
     */
    public boolean postLogTextToServerInternal(List<String> logText) throws IOException {

        // Sets a JVM-wide property on every call, which turns off HTTP keep-alive for all
        // connections in the process, not just this one.
        System.setProperty("http.keepAlive", "false");

        // 将日志文本合并成一个完整的日志文本
        StringBuilder completeLogText = new StringBuilder();
        for (String line : logText) {
            completeLogText.append(line);
            completeLogText.append("\n");
        }

        String text = completeLogText.toString();
        boolean compress = false;
        byte[] logContent;
        // The threshold counts UTF-16 chars, not bytes: 499 chars are sent raw, while 500 or more
        // are gzipped and flagged by the Content-Encoding header below.
        if (text.length() < 500) {
            // 如果日志文本长度小于500，则直接将日志文本作为UTF-8格式的字节数组发送
            logContent = text.getBytes(StandardCharsets.UTF_8);
        } else {
            // 如果日志文本长度大于等于500，则先将日志文本压缩成GZIP格式，并将压缩后的字节数组发送
            compress = true;
            logContent = compressGzip(text.getBytes(StandardCharsets.UTF_8));
        }

        String logStamp = String.valueOf(logId.incrementAndGet());
        // 发送日志到指定地址
        final int RETRY_COUNT = 3;
        // The target can be overridden through the log.upload.url system property.
        URL url = new URL(System.getProperty("log.upload.url", "https://logs.upload.example/log/app"));
        // i counts down 3, 2, 1; a non-200 status or a retryable network error falls through to
        // the sleep and the next attempt.
        for (int i=RETRY_COUNT; i>0; i--) {
            HttpURLConnection connection = null;
            BufferedReader reader = null;
            try {
                // 打开URL连接
                connection = (HttpURLConnection) url.openConnection();

                // 设置连接参数
                connection.setRequestMethod("POST");
                connection.setInstanceFollowRedirects(true);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "text/plain");
                connection.setRequestProperty("LOG-ID", logStamp);
                connection.setRequestProperty("SESSION-ID", SessionId);
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                if (compress) {
                    connection.setRequestProperty("Content-Encoding", "gzip");
                }

                // 向输出流中写入发送的数据
                OutputStream outputStream = connection.getOutputStream();
                outputStream.write(logContent);
                outputStream.close();

                // 如果请求发送成功
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String line = reader.readLine();

                    try {
                        // Only the first line of the body is parsed. It must be a JSON object
                        // whose err is 0; otherwise the upload reports failure at once, without
                        // retrying.
                        JSONObject response = new JSONObject(line);
                        int err = response.getInt("err");
                        if (err != 0) {
                            String msg = response.getString("msg");
                            Log("[LogUploader]Failed to post to log server, err " + err + ": " + msg);
                            return false;
                        }
                        Log("[LogUploader] success");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return false;
                    }
                    return true;
                }
            } catch (IOException e) {
                // Matched by simple class name: these four connection-level failures are retried,
                // and any other IOException ends the upload at once with false.
                switch (e.getClass().getSimpleName()) {
                    case "ConnectException":
                    case "SocketTimeoutException":
                    case "UnknownHostException":
                    case "NoRouteToHostException":
                        e.printStackTrace();
                        break;
                    default:
                        return false;
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // 等待一段时间后重试
            try {
                // Waits 339, 452 and 565 ms after the attempts with i = 3, 2 and 1 respectively.
                Thread.sleep((RETRY_COUNT-(i-1)+2)*113);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Reached after three failed attempts. Because false is returned, flushLogCache keeps the
        // blocks queued for the next tick.
        Log("[LogUploader]Failed to upload log " + logStamp + " to " + url + "/" + SessionId + ", log lost");

        return false;
    }

    /**
     * Writes to standard output rather than android.util.Log.
     */
    private void Log(String s) {
        System.out.println(s);
    }


    /**
     * 压缩字节数组为GZIP格式的字节数组
     * @param input 要压缩的字节数组
     * @return 压缩后的字节数组
     * @throws IOException 压缩过程中可能出现的IO异常
     */
    public byte[] compressGzip(byte[] input) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // try-with-resources closes the gzip stream before toByteArray is called; closing writes
        // the gzip trailer, so reading the buffer inside the block would give incomplete data.
        try (GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream)) {
            gzipOutputStream.write(input);
        }
        return byteArrayOutputStream.toByteArray();
    }
}
