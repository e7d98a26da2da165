/*
 * Sets up one shared Aliyun SLS log producer client that buffers logs in a file under the app's
 * files directory, and sends LogEvent records through it. getInstance lazily creates the single
 * instance with double-checked locking. init must run before upload, because upload does nothing
 * while the client is still null. Each upload copies a LogEvent's map into the content fields of
 * one Log and hands it to the client.
 */
package com.evsatro.log

import android.content.Context
import com.aliyun.sls.android.producer.Log
import com.aliyun.sls.android.producer.LogProducerClient
import com.aliyun.sls.android.producer.LogProducerConfig
import com.aliyun.sls.android.producer.LogProducerException
import java.io.File

class AliLogProducer private constructor() {
    /**
     * Stays null until init succeeds; a LogProducerException leaves it null, so later uploads are
     * silently skipped.
     */
    private var client: LogProducerClient? = null
    private var config: LogProducerConfig? = null

    fun init(
        context: Context,
        endpoint: String,
        project: String,
        logstore: String,
        accessKeyId: String,
        accessKeySecret: String
    ) {

        val filesDir = context.filesDir.absolutePath

        // The persistent cache file below lives directly in this directory.
        val fileDir = File(filesDir)
        if (!fileDir.exists()) {
            fileDir.mkdirs()
        }
        // Each call builds a fresh config and client and replaces the previous references.
        try {
            config = LogProducerConfig(
                endpoint,
                project,
                logstore,
                accessKeyId,
                accessKeySecret
            )

            config?.apply {

                setTopic("pushTopic")
                addTag("Platform", "Android")
                // 单个发送包的日志字节数
                setPacketLogBytes(1024 * 1024)
                // 单个发送包的日志条目数
                setPacketLogCount(1024)
                // 单个Shard日志发送延迟毫秒数
                setPacketTimeout(3000)
                // 日志发送内存大小。
                setMaxBufferLimit(64 * 1024 * 1024)
                // 日志发送线程数
                setSendThreadCount(1)
                // 是否使用持久化缓存。0关闭，1开启。
                setPersistent(1)
                // 持久化日志路径。
                setPersistentFilePath(
                    "$filesDir/log.dat"
                )
                // Persistent cache limits: forced flush on, at most 10 files of 1024 * 1024 * 10 =
                // 10,485,760 bytes each, and at most 64 * 1024 = 65,536 log entries.
                setPersistentForceFlush(1)
                setPersistentMaxFileCount(10)
                setPersistentMaxFileSize(1024 * 1024 * 10)
                setPersistentMaxLogCount(64 * 1024)
                // 连接超时。
                setConnectTimeoutSec(10)
                // 发送超时。
                setSendTimeoutSec(10)
                // 关闭时 flusher thread 等待秒数。
                setDestroyFlusherWaitSec(2)
                // 关闭时 sender thread 等待秒数。
                setDestroySenderWaitSec(2)
                // 数据传输过程中的压缩算法
                setCompressType(1)
                // ntp的时间
                setNtpTimeOffset(3)
                //设置日志最大保存时间为多久，单位s
                setMaxLogDelayTime(7 * 24 * 60 * 60)
                //不丢弃延迟过久的日志
                setDropDelayLog(0)
                //鉴权失败时不丢弃日志
                setDropUnauthorizedLog(0)
            }
            // Built only after every setting above is applied, so the client starts with the full
            // configuration.
            client = LogProducerClient(config)
        } catch (e: LogProducerException) {
            // The failure is only printed; init returns normally, so callers cannot tell that
            // logging is disabled.
            e.printStackTrace()
        }
    }

    companion object {
        /**
         * Volatile so the unlocked first read in getInstance sees a fully constructed instance.
         */
        @Volatile
        private var instance: AliLogProducer? = null

        fun getInstance(): AliLogProducer {
            var tempInstance = instance
            if (tempInstance == null) {
                synchronized(this) {
                    // Re-read under the lock so that two threads that both saw null create only
                    // one instance.
                    tempInstance = instance
                    if (tempInstance == null) {
                        tempInstance = AliLogProducer()
                        instance = tempInstance
                    }
                }
            }
            return tempInstance!!
        }
    }

    fun upload(logEvent: LogEvent){
        val log = Log()
        logEvent.toMap().forEach {
            log.putContent(it.key, it.value)
        }
        // Safe call: nothing is sent if init was never called or failed.
        client?.addLog(log)
    }

}
