package it.privodex.network

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.widget.Toast
import androidx.core.content.FileProvider
import it.privodex.BuildConfig
import it.privodex.MainActivity
import it.privodex.R
import java.io.File

class DownloadController(
    private val context: Context,
    private val activity: MainActivity?,
    private val url: String,
    private val fileName: String
) {

    private var downloadId = -1L

    fun enqueueDownload() {
        val destination =
            context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString() + "/" + fileName
        val uri: Uri = Uri.parse("$FILE_BASE_PATH$destination")

        val file = File(destination)
        if (file.exists())
            file.delete()

        val downloadManager: DownloadManager =
            context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val downloadUri: Uri = Uri.parse(url)
        val request: DownloadManager.Request = DownloadManager.Request(downloadUri)

        request.setMimeType(MIME_TYPE)
        request.setTitle(fileName)
        request.setDescription(context.getString(R.string.downloading))
        request.setDestinationUri(uri)

        showInstallOption(destination, uri)
        downloadId = downloadManager.enqueue(request)

        Toast.makeText(context, context.getString(R.string.downloading), Toast.LENGTH_LONG).show()
    }

    private fun showInstallOption(destination: String, uri: Uri) {
        // set BroadcastReceiver to install app when .apk is downloaded
        val onComplete: BroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId) return
                val successful = (context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).query(DownloadManager.Query().setFilterById(downloadId)).use {
                    it.moveToFirst() && it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL
                }
                if (!successful) return context.unregisterReceiver(this)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                    val contentUri = FileProvider.getUriForFile(
                        context,
                        BuildConfig.APPLICATION_ID + PROVIDER_PATH,
                        File(destination)
                    )
                    val install = Intent(Intent.ACTION_VIEW)
                    install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    install.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
                    install.data = contentUri
                    activity?.startActivity(install)

                    context.unregisterReceiver(this)
                } else {

                    val install = Intent(Intent.ACTION_VIEW)
                    install.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    install.setDataAndType(uri, MIME_TYPE)
                    activity?.startActivity(install)

                    context.unregisterReceiver(this)
                }
            }
        }
        context.registerReceiver(onComplete, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
    }

    companion object {

        private const val FILE_BASE_PATH = "file://"
        private const val MIME_TYPE = "application/vnd.android.package-archive"
        private const val PROVIDER_PATH = ".provider"
    }
}
