/*
 * Tracks one log Record per operation type while the operation runs, then writes finished records
 * to the log store in batches. getRecord creates or returns the running record, updateRecord and
 * finishWithResult fill it in, and finishRecord or scheduleFlush end it. scheduleFlush also arms a
 * single 8-second timer whose task writes the batch through LogUploader.saveLogs, using
 * ApiConstants.appContext. All state is static and shared, and it is guarded by the class lock.
 */
package cn.com.chinatelecom.account.api.internal;

import android.content.Context;

import cn.com.chinatelecom.account.logging.LogUploader;
import cn.com.chinatelecom.account.api.ApiConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
缓存上报数据日志,根据类型来分类
 */
public class ReportCache {
    private static final String TAG = "f";

    //是否已安排定时写入日志，1表示已安排
    private static int flushScheduled = 0;
    private static Map<String, Record> pendingRecords = new HashMap<>(); //缓存正在执行中的任务
    //已经结束的任务，不代表成功失败，会定时被写入日志
    private static List<Record> finishedRecords = new ArrayList<>();
    /**
     * Holds the last record ended by finishRecord; only one is held, so a later finishRecord
     * replaces it before the next flush writes it.
     */
    private static Record currentRecord = null;

    /**
     * 获取指定类型的记录，不存在时新建并放入缓存
     */
    synchronized public static Record getRecord(String cacheType) {
        Record cache=null;
        try {
            if (pendingRecords.containsKey(cacheType)) {
                cache = pendingRecords.get(cacheType);
            }

            // Also covers a key that is mapped to null, replacing it with a fresh record.
            if (cache==null) {
                cache = new Record(cacheType);
                pendingRecords.put(cacheType, cache);//放入待上报队列中
            }
        } catch (Throwable e) {
            e.printStackTrace();
            // After an internal failure the caller still gets a usable record, but that record may
            // not be cached and then is never flushed.
            cache = new Record(cacheType);
        }
        return cache;
    }

    /**
     * 结束指定类型的记录，并从缓存中移除
     */
    synchronized public static void finishRecord(String cacheType) {

        try {
            if (pendingRecords.containsKey(cacheType)) {
                // Unlike scheduleFlush, this does not add the record to finishedRecords and arms
                // no timer; the record waits here until a flush started by scheduleFlush writes
                // it.
                currentRecord = pendingRecords.get(cacheType);
                currentRecord.markFinished();
                pendingRecords.remove(cacheType);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    synchronized public static void updateRecord(String cacheType, JSONObject config,String currStatus) {

        try {
            // A running record gets only the status; once a type has finished, every finished
            // record of that type gets the config text and then the status.
            if (pendingRecords.containsKey(cacheType)) {
               Record record= pendingRecords.get(cacheType);
               record.appendInfo(currStatus);
            } else if( finishedRecords.size()>0){
                for(Record finishedRecrod:finishedRecords){
                    if(finishedRecrod.getType() !=null && finishedRecrod.getType().equals(cacheType) && config!=null){
                        //去掉data后记录配置
                        config.remove("data");
                        finishedRecrod.appendInfo(config.toString());
                        finishedRecrod.appendInfo(currStatus);
                    }
                }
            }


        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    /**
     * 结束记录并放入已结束队列，必要时安排延时写入日志
     */
    public static void scheduleFlush(String cacheType) {
        try {
            synchronized (ReportCache.class) {

                if (pendingRecords.containsKey(cacheType)) {
                    Record cache = pendingRecords.get(cacheType);
                    cache.markFinished();
                    finishedRecords.add(cache);//放入已结束队列中
                    pendingRecords.remove(cacheType);
                }
                // Only the first call after a flush arms a timer: three calls within the 8 seconds
                // produce one timer and one batched write.
                if (flushScheduled == 1 || finishedRecords.isEmpty()) {
                    return;
                }
                flushScheduled = 1;
            }

            //延时批量写入
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    flushRecords(ApiConstants.appContext);
                }
            };
            Timer timer = new Timer();
            timer.schedule(timerTask, 1000 * 8);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 将当前记录和已结束的记录批量写入日志
     *
     * @param context
     */
    private static void flushRecords(Context context) {

        try {

            if (context == null) {
                return;
            }

            List<String> recordsTobeWrite = new ArrayList<>();
            // Records are turned into strings and the queue is cleared under the lock; the write
            // happens after the lock is released, so new records can queue in the meantime.
            synchronized (ReportCache.class) {
                if (currentRecord != null) {
                    recordsTobeWrite.add(currentRecord.toString());
                    currentRecord = null;//写完即删
                }

                for (Record record : finishedRecords) {
                    recordsTobeWrite.add(record.toString());
                }

                // Resetting the flag lets the next scheduleFlush arm a new timer.
                flushScheduled = 0;

                finishedRecords.clear();//不再需要了
            }

            if (recordsTobeWrite.isEmpty()) {
                return;
            }

            //批量写入日志
            LogUploader.saveLogs(context, recordsTobeWrite);


        } catch (Throwable e) {
            e.printStackTrace();
        }

    }


    public static void finishWithResult(String cacheType, JSONObject config, String acode) {
        try {
            // optInt gives 0 when result is missing, so a missing result counts as success and no
            // acode is stored; a null config throws, and the exception is caught.
            int result =config.optInt("result");
            String message =config.optString("msg");
            //失败时额外记录acode
            if(result==0) {
                getRecord(cacheType).setResult(result).setMessage(message);
            }else{
                getRecord(cacheType).setResult(result).setMessage(message).setCode(acode);
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * 写一条日志
     * @param context
     * @param jsonData
     */
    public static void saveRecord(Context context,String jsonData){
        // Writes at once, bypassing the cache and the timer.
        LogUploader.saveLog(context,jsonData);
    }
}
