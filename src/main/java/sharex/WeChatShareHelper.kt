/*
 * Sends text, images and web page cards to WeChat through the OpenSDK. shareToWeChatTimeline and
 * shareToWeChatFriend check that WeChat is installed and then dispatch on ShareData.type. Type 8
 * goes through loadImageAndShare and then shareWebPage, types 1 and 16 go to shareImage, and every
 * other type goes to shareText. Every send goes through one lazily created IWXAPI that is
 * registered with appId, so appId must be set before the first send. Thumbnails are sent as JPEG
 * bytes and kept to 32 KiB where possible by thumbSize and compressThumb, and shareWebPage
 * recycles the bitmap it is given once the request has been sent.
 */
package sharex

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import com.qh.mse.share.R
import com.qihoo.browser.Common
import com.qihoo.browser.share.ShareApplication
import com.tencent.mm.opensdk.constants.Build
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.io.ByteArrayOutputStream
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.nio.charset.Charset
import java.util.HashMap
import java.util.regex.Pattern

/**
 * 微信分享辅助类
 */
object WeChatShareHelper {
    
    // 保存appId
    @JvmField
    var appId: String? = null
    
    // 双重检查加锁的单例
    private var wxApi: IWXAPI? = null
    /**
     * This lock guards the one-time creation of wxApi.
     */
    private val wxApiLock = Any()
    
    /**
     * 获取WXAPI实例
     */
    @JvmStatic
    fun getWXApi(context: android.content.Context?): IWXAPI {
        // The API is created on the first call and reused after that, so later calls ignore their
        // context and any change to appId. A null context falls back to the ShareApplication
        // instance.
        if (wxApi == null) {
            synchronized(wxApiLock) {
                if (wxApi == null) {
                    Log.e("aaa","微信Key："+appId)
                    val appContext = if (context != null) context.applicationContext else ShareApplication.getInstance()
                    wxApi = WXAPIFactory.createWXAPI(appContext, appId, false)
                    wxApi?.registerApp(appId)
                }
            }
        }
        return wxApi!!
    }
    
    /**
     * 为transaction添加时间戳
     */
    private fun appendTimestamp(transaction: String): String {
        // The transaction is the prefix followed by the current milliseconds, for example "text"
        // and 12345 give "text12345".
        return transaction + System.currentTimeMillis()
    }
    
    /**
     * 分享文字到微信
     */
    private fun shareText(context: android.content.Context, text: String?, scene: Int) {
        // Any failure, including a null text hitting the !! below, is printed and nothing is sent.
        try {
            val textObj = WXTextObject()
            textObj.text = text
            
            val msg = WXMediaMessage()
            msg.mediaObject = textObj
            
            // When the UTF-8 form is longer than 1024 bytes, the description holds only the first
            // 1023 bytes decoded back to a string, while the text object keeps the full text. For
            // example, 1500 bytes gives a 1023-byte description.
            val bytes = text!!.toByteArray(charset("UTF-8"))
            msg.description = if (bytes.size > 1024) {
                String(bytes, 0, 1023)
            } else {
                text
            }
            
            val req = SendMessageToWX.Req()
            req.transaction = appendTimestamp("text")
            req.message = msg
            req.scene = scene
            
            getWXApi(context).sendReq(req)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    
    /**
     * 分享网页到微信
     */
    @JvmStatic
    fun shareWebPage(context: android.content.Context, title: String?, description: String?, 
                    url: String?, thumb: Bitmap, scene: Int, newsUrl: String?) {
        // Three cases are handled. A qualifying news URL becomes a news mini program card, a map
        // URL shared to a chat becomes a map mini program card, and everything else becomes a
        // plain web page card. In every case the thumb passed in is recycled after sending, so
        // callers must not use it afterwards.
        LogUtil.debug("WeChatShareHelper==","shareWebChatWebPage:mShareInfo.url==$url&&mShareInfo.title==$title")
        
        // 判断是否是可跳小程序的链接
        val transcodingPattern = Pattern.compile("(https?:\\/\\/(?:feeds-a\\.example|feeds-b\\.example|portal-c\\.example\\/mob|portal-d\\.example\\/mob)\\/transcoding.*)")
        // A null or blank newsUrl gives no matcher, so the first case is skipped.
        val miniMatcher = if (newsUrl != null && newsUrl.isNotEmpty() && newsUrl.trim().isNotEmpty()) {
            transcodingPattern.matcher(newsUrl)
        } else{
            null
        }
        // Both a full pattern match and the 360newsdetail=1 marker are needed for the news mini
        // program card.
        if (miniMatcher != null && miniMatcher.matches() && newsUrl!!.contains("360newsdetail=1") ) {
            val miniProgramObj = WXMiniProgramObject()
            miniProgramObj.webpageUrl = url // 兼容低版本的网页链接
            miniProgramObj.userName = "<NEWS_MINI_PROGRAM_ID>"// 小程序原始id
            // The path is built in steps. newsUrl is URL-encoded and prefixed with "url=", then
            // Base64-encoded with DEFAULT flags, which add line breaks, and finally URL-encoded
            // again as the share parameter.
            miniProgramObj.path = "/pages/home?path=%2Fpages%2Fdetail&share=" + URLEncoder.encode(Base64.encodeToString(("url=" + URLEncoder.encode(newsUrl)).toByteArray(), Base64.DEFAULT))
            LogUtil.debug("WeChatShareHelper==","miniProgramObj.path : " + miniProgramObj.path)

            val msg = WXMediaMessage(miniProgramObj)
            val miniBitmap = ImageUtils.normalizeBitmap(thumb)

            try {
                // A null title or description throws NullPointerException here. This catch does
                // not handle it, so the exception leaves shareWebPage.
                val tempTitle : String = title!!
                var realTitle = tempTitle
                val titleBytes: ByteArray = tempTitle.toByteArray(Charset.forName("UTF-8"))
                // For example, a 600-byte title keeps its first 511 bytes decoded as UTF-8, and
                // characters up to the space character are trimmed from both ends.
                if (titleBytes.size > 512) { // title不超过512字节
                    realTitle = String(titleBytes, 0, 511, Charset.forName("UTF-8")).trim { it <= ' ' }
                }

                msg.title = realTitle

                val tempDescription : String = description!!
                var realDescription = tempDescription
                val descriptionBytes: ByteArray = tempDescription.toByteArray(Charset.forName("UTF-8"))
                if (descriptionBytes.size > 1024) { // description不超过1024字节
                    realDescription = String(descriptionBytes, 0, 1023, Charset.forName("UTF-8")).trim { it <= ' ' }
                }

                msg.description = realDescription
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }

            // The size is measured at quality 100. Anything above 32768 bytes goes through
            // compressThumb, and anything else is re-encoded at quality 85.
            if (thumbSize(miniBitmap) > 32 * 1024) { // 32k
                msg.thumbData = compressThumb(miniBitmap)//压缩图片
            } else {
                try {
                    val baos = ByteArrayOutputStream()
                    miniBitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos)
                    msg.thumbData = baos.toByteArray()
                    baos.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            val req = SendMessageToWX.Req()

            req.transaction = appendTimestamp("webpage")
            req.message = msg
            req.scene = scene
            getWXApi(context).sendReq(req)

            if (!thumb.isRecycled()) {
                thumb.recycle()
            }

            // The isRecycled check skips a second recycle if miniBitmap is the same object as
            // thumb.
            if (!miniBitmap.isRecycled()) {
                miniBitmap.recycle()
            }
        } else if (!TextUtils.isEmpty(url) && url!!.startsWith("https://share-map.example/map.html") && scene == SendMessageToWX.Req.WXSceneSession) {
            val miniProgramObj = WXMiniProgramObject()
            miniProgramObj.webpageUrl = url //分享给不支持小程序的微信版本
            miniProgramObj.userName = "<MAP_MINI_PROGRAM_ID>"// 小程序原始id
            miniProgramObj.path = "/pages/index/index?from=360mse" //分享给支持小程序的微信版本

            val msg = WXMediaMessage(miniProgramObj)
            // The thumbnail comes from a bundled resource, but the thumb passed in is still
            // recycled at the end.
            val miniBitmap = ImageUtils.normalizeBitmap(BitmapFactory.decodeResource(context.resources, R.mipmap.yiqingmap))

            // The event carries the url's "from" query parameter.
            val hashMap = HashMap<String, String>()
            hashMap["from"] = UrlUtils.getQueryParam(url, "from")
            Common.getQdas().sendEventWithParams("yiqingmap_share_wechatapp", hashMap);

            try {
                var realTitle = title!!
                val titleBytes = realTitle.toByteArray(charset("UTF-8"))
                if (titleBytes.size > 512) realTitle = String(titleBytes, 0, 511, charset("UTF-8")).trim { it <= ' ' }
                msg.title = realTitle

                var realDescription = description!!
                val descriptionBytes = realDescription.toByteArray(charset("UTF-8"))
                if (descriptionBytes.size > 1024) realDescription = String(descriptionBytes, 0, 1023, charset("UTF-8")).trim { it <= ' ' }
                msg.description = realDescription
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }

            if (thumbSize(miniBitmap) > 32 * 1024) { // 32k
                msg.thumbData = compressThumb(miniBitmap)//压缩图片
            } else {
                try {
                    val baos = ByteArrayOutputStream()
                    miniBitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos)
                    msg.thumbData = baos.toByteArray()
                    baos.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            val req = SendMessageToWX.Req()
            req.transaction = appendTimestamp("webpage")
            req.message = msg
            req.scene = scene

            getWXApi(context).sendReq(req)
            if (!thumb.isRecycled()) {
                thumb.recycle()
            }

            if (!miniBitmap.isRecycled()) {
                miniBitmap.recycle()
            }
        } else {
            // This is the plain web page card, used for every share that is not a mini program
            // card.
            val webPage = WXWebpageObject()

            webPage.webpageUrl = url
            val msg = WXMediaMessage(webPage)

            try {
                var realTitle = title!!
                val titleBytes = realTitle.toByteArray(charset("UTF-8"))
                if (titleBytes.size > 512) realTitle = String(titleBytes, 0, 511, charset("UTF-8")).trim { it <= ' ' }
                msg.title = realTitle

                var realDescription = description!!
                val descriptionBytes = realDescription.toByteArray(charset("UTF-8"))
                if (descriptionBytes.size > 1024) realDescription = String(descriptionBytes, 0, 1023, charset("UTF-8")).trim { it <= ' ' }
                msg.description = realDescription
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }

            // The thumbnail is scaled to exactly 150 by 150 with filtering, so the aspect ratio is
            // not kept.
            val thumbBmp = Bitmap.createScaledBitmap(thumb, 150, 150, true)

            if (thumbSize(thumbBmp) > 32 * 1024) { // 32k
                msg.thumbData = compressThumb(thumbBmp)//压缩图片
            } else {
                try {
                    val baos = ByteArrayOutputStream()
                    thumbBmp.compress(Bitmap.CompressFormat.JPEG, 85, baos)
                    msg.thumbData = baos.toByteArray()
                    baos.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            val req = SendMessageToWX.Req()
            req.transaction = appendTimestamp("webpage")
            req.message = msg
            req.scene = scene

            getWXApi(context).sendReq(req)

            if (!thumb.isRecycled()) {
                thumb.recycle()
            }

            if (!thumbBmp.isRecycled()) {
                thumbBmp.recycle()
            }
        }
    }
    
    /**
     * 加载图片并分享
     */
    private fun loadImageAndShare(context: android.content.Context, title: String?, description: String?, 
                                 url: String?, imgPath: String?, scene: Int, newsUrl: String?) {
        // An http or https imgPath is loaded asynchronously through the image engine, and the card
        // is shared from the callbacks. Any other path, empty or null included, is decoded from a
        // local file right away.
        try {
            if (!TextUtils.isEmpty(imgPath) && (imgPath!!.startsWith("http://") || imgPath.startsWith("https://"))) {
                val builder = LoadRequest.ImageBuilder().setTag(imgPath)
                val requestBuilder = builder.requestBuilder as ImageBoxRequest.Builder
                // RGB_565 uses 2 bytes per pixel instead of the 4 used by ARGB_8888.
                requestBuilder.bitmapConfig = Bitmap.Config.RGB_565
                requestBuilder.fadeIn = false

                // onFailure shares with the bundled banner, or silently does nothing if that
                // banner cannot be decoded. deliver shares the loaded bitmap, and if the bitmap is
                // null or already recycled it shows a failure toast instead.
                val target = object : BitmapTask() {
                    override fun onFailure() {
                        // 使用默认图片分享
                        val defaultBitmap = BitmapFactory.decodeResource(context.resources, R.mipmap.share_app_banner2)
                        if (defaultBitmap != null) {
                            shareWebPage(context, title, description, url, defaultBitmap, scene, newsUrl)
                        }
                    }

                    override fun deliver(bitmap: Bitmap?) {
                        if (bitmap != null && !bitmap.isRecycled) {
                            shareWebPage(context, title, description, url, bitmap, scene, newsUrl)
                        } else {
                            ToastUtils.getInstance().showToastById(context, R.string.share_failed)
                        }
                    }
                }

                // 设置target
                val fetcher = target.fetcher
                val callback = BitmapTaskCallback(builder, target, fetcher) as ImageRequest.ImageResult.() -> Unit

                val imageRequest = ImageRequest(callback)
                imageRequest.decoder = PassThroughDecoder(builder, target) as (String, Bitmap?) -> Bitmap?
                builder.load(target, imageRequest)

                val loader: LoadRequest = LoadRequest.SimpleRequest(builder, 0.toByte())
                val request = loader.request as ImageBoxRequest

                // 计算缓存键
                val baseKey = if (!TextUtils.isEmpty(request.tag)) "http://tag.cache.url/tag?tag_cache=" + request.tag else request.url
                val originalKey = baseKey + "_originalSize"
                val width: Int
                val height: Int
                val memoryKey: String
                // There are three cases. If both sizes are positive, say 200 and 100, the memory
                // key is baseKey plus "_200*100". If both are non-negative and at least one is 0,
                // the engine's default size is used and the key is baseKey. If either is negative,
                // the original size is used with width and height 0, and the key is the
                // original-size key.
                if (request.width >= 0 && request.height >= 0) {
                    if (request.width != 0 && request.height != 0) {
                        width = request.width
                        height = request.height
                        memoryKey = baseKey + "_" + width.toString() + "*" + height.toString()
                    } else {
                        width = ImageEngine.defaultWidth
                        height = ImageEngine.defaultHeight
                        memoryKey = baseKey
                    }
                } else {
                    memoryKey = originalKey
                    width = 0
                    height = 0
                }
                val cacheKey = ImageEngine.CacheKey(width, height, baseKey, originalKey, memoryKey)

                // 先查内存缓存，命中则直接返回结果
                var memoryResult: ImageRequest.ImageResult? = null
                // The memory cache is checked only when memory is not skipped, the cache is in
                // use, fadeIn is true and a cache exists.
                if (!request.skipMemory && request.useCache
                        && request.fadeIn && ImageEngine.cache != null) {
                    val cached = ImageEngine.requireCache().getBitmap(cacheKey.memoryKey)
                    if (cached != null) {
                        val cachedBitmap = cached.bitmap
                        if (cachedBitmap != null) {
                            memoryResult = ImageRequest.ImageResult(request.url, null, BoxRequest.LoadSource.Memory, cachedBitmap, null, cached.tag)
                        }
                    }
                }
                if (memoryResult != null) {
                    // A memory hit is delivered synchronously and returns without queueing a load.
                    val response = ImageEngine.Response(0, null, null, 30)
                    response.loadedFrom = BoxRequest.LoadSource.Memory
                    response.result = memoryResult
                    ImageEngine.deliver(request, response)
                    return
                }

                // 未命中则加入加载队列
                ImageEngine.enqueue(request, ImageEngine.CacheLoadJob(cacheKey))
            } else {
                // A share still marked in progress is not waited for, since nothing else clears the
                // flag: it is cleared and this share goes on.
                ShareUtil.shareInProgress = false
                
                // If the file cannot be decoded, the bundled banner is used. If that also fails,
                // nothing is shared and no toast is shown.
                val bitmap = BitmapFactory.decodeFile(imgPath)
                val finalBitmap = bitmap ?: BitmapFactory.decodeResource(context.resources, R.mipmap.share_app_banner2)
                
                if (finalBitmap != null) {
                    shareWebPage(context, title, description, url, finalBitmap, scene, newsUrl)
                }
            }
        } catch (e: Exception) {
            // Any exception on either path is printed and the share is dropped without any message
            // to the user.
            e.printStackTrace()
        }
    }
    
    /**
     * 检查微信版本是否支持需要的API
     */
    private fun isWXVersionSupported(): Boolean {
        // The version check uses the shared API, creating it with the ShareApplication context if
        // needed. Any exception counts as unsupported.
        return try {
            getWXApi(null).getWXAppSupportAPI() >= Build.TIMELINE_SUPPORTED_SDK_INT
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
    
    /**
     * 压缩缩略图数据
     */
    private fun compressThumb(bitmap: Bitmap?): ByteArray? {
        // compressThumb returns null for a null bitmap or one under 32768 bytes at quality 100.
        // Otherwise it tries qualities 100, 96 and so on down to 4, stopping at the first result
        // of at most 32768 bytes. If even quality 4 is too large, the buffer is reset after that
        // try and an empty array is returned.
        if (bitmap != null && thumbSize(bitmap) >= 32 * 1024) {
            val baos = ByteArrayOutputStream()
            var quality = 100
            do {
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos)
                if (baos.toByteArray().size <= 32 * 1024) break
                quality -= 4
                baos.reset()
            } while (quality > 0)
            return baos.toByteArray()
        }
        return null
    }
    
    /**
     * 获取缩略图大小
     */
    private fun thumbSize(bitmap: Bitmap): Int {
        // The size is found by encoding the whole bitmap as a JPEG at quality 100, which costs a
        // full compression on each call.
        val baos = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        return baos.toByteArray().size
    }
    
    /**
     * 分享图片到微信
     */
    private fun shareImage(context: android.content.Context, imgPath: String?, scene: Int) {
        // The image itself is passed to WeChat by file path, and the decoded bitmap is used only
        // to build the thumbnail. If the file cannot be decoded, scaling throws, the error is
        // caught and nothing is sent. An OutOfMemoryError from any step ends the share silently.
        try {
            val bitmap = BitmapFactory.decodeFile(imgPath)
            try {
                val imgObj = WXImageObject()
                imgObj.setImagePath(imgPath)
                
                val msg = WXMediaMessage()
                msg.mediaObject = imgObj

                val thumbBmp = Bitmap.createScaledBitmap(bitmap, 150, 150, true)
                if (thumbSize(thumbBmp) > 32 * 1024) { // 32k
                    msg.thumbData = compressThumb(thumbBmp)//压缩图片
                } else {
                    try {
                        val baos = ByteArrayOutputStream()
                        thumbBmp.compress(Bitmap.CompressFormat.JPEG, 85, baos)
                        msg.thumbData = baos.toByteArray()
                        baos.close()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                
                val req = SendMessageToWX.Req()
                req.transaction = appendTimestamp("img")
                req.message = msg
                req.scene = scene
                
                getWXApi(context).sendReq(req)

                // 释放bitmap资源
                if (!bitmap.isRecycled) {
                    bitmap.recycle()
                }
                
                if (!thumbBmp.isRecycled) {
                    thumbBmp.recycle()
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } catch (e: OutOfMemoryError) {
            // 内存不足时放弃分享
        }
    }
    
    /**
     * 分享网页、图片或文字到微信（scene 为 1）
     */
    @JvmStatic
    fun shareToWeChatTimeline(context: android.content.Context, shareData: ShareData) {
        // The timeline path passes a null newsUrl and is never the chat scene, so a type 8 share
        // here always becomes the plain web page card.
        if (!PackageChecker.isPackageInstalled(context, "com.tencent.mm")) {
            ToastUtils.getInstance().showToastById(context, R.string.no_install_weixin)
            return
        }
        
        if (!isWXVersionSupported()) {
            ToastUtils.getInstance().showToastText(context,context.getString(R.string.weixin_version_too_low))
            return
        }

        if (shareData.type == 8) {
            LogUtil.debug("WeChatShareHelper==","share_weixin:mSShareInfo.url==" + shareData.url + "&&mSShareInfo.title==" + shareData.title)
            loadImageAndShare(context, shareData.title, shareData.content, shareData.url, shareData.imgPath, SendMessageToWX.Req.WXSceneTimeline, null)
        } else if (shareData.type == 1 || shareData.type == 16) {
            shareImage(context, shareData.imgPath, SendMessageToWX.Req.WXSceneTimeline)
        } else {
            shareText(context, shareData.content, SendMessageToWX.Req.WXSceneTimeline)
        }
    }
    
    /**
     * 分享网页、图片或文字到微信（scene 为 0）
     */
    @JvmStatic
    fun shareToWeChatFriend(context: android.content.Context, shareData: ShareData) {
        // Unlike the timeline path there is no version check here. The summary is passed as
        // newsUrl, which lets a type 8 share become the news mini program card.
        if (!PackageChecker.isPackageInstalled(context, "com.tencent.mm")) {
            ToastUtils.getInstance().showToastById(context, R.string.no_install_weixin)
            return
        }

        if (shareData.type == 8) {
            LogUtil.debug("WeChatShareHelper==","share_weixin:mSShareInfo.url==" + shareData.url + "&&mSShareInfo.title==" + shareData.title+",img="+shareData.imgPath)
            loadImageAndShare(context, shareData.title, shareData.content, shareData.url, shareData.imgPath, SendMessageToWX.Req.WXSceneSession,shareData.summary)
        } else if (shareData.type == 1 || shareData.type == 16) {
            if (!TextUtils.isEmpty(shareData.imgPath) && shareData.imgPath!!.lowercase().endsWith(".gif")) {
                shareImage(context, shareData.imgPath, SendMessageToWX.Req.WXSceneSession)
            } else {
                shareImage(context, shareData.imgPath, SendMessageToWX.Req.WXSceneSession)
            }
        } else {
            shareText(context, shareData.content, SendMessageToWX.Req.WXSceneSession)
        }
    }
}
