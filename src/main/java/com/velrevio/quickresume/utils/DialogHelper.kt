/*
 * Builds custom-layout AlertDialogs and hands back wrappers that expose the layout's TextViews, so
 * callers fill in the text and wire up the clicks themselves. Each create method inflates its
 * layout, makes a non-cancelable dialog with the dialogNoBg style, then looks up the views by id.
 * Neither method shows the dialog: callers call show on the wrapped dialog and use dismiss to
 * close it.
 */
package com.velrevio.quickresume.utils

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.velrevio.quickresume.R

class DialogHelper() {

    /**
     * 双按钮对话框：标题，内容，左右按钮
     */
    fun createDownloadDialog(mContext: Context): TwoButtonDialog{
        var view: View = LayoutInflater.from(mContext).inflate(R.layout.filesdowndialoglayout_new,null)
        // Back presses and outside touches won't close this dialog, so a caller must hook one of
        // the buttons to dismiss.
        val mDialog = AlertDialog.Builder(mContext, R.style.dialogNoBg)
                .setView(view)
                .setCancelable(false)
                .create()

        val mTitle = view.findViewById<TextView>(R.id.title_tv)
        val mContent = view.findViewById<TextView>(R.id.content_tv)
        val mLeftTv = view.findViewById<TextView>(R.id.cancel_tv)
        val mRightTv = view.findViewById<TextView>(R.id.confirm_tv)
        return TwoButtonDialog(mDialog,mTitle,mContent,mLeftTv,mRightTv)
    }

    /**
     * 单标题 Dialog
     */
    fun createNoteDialog(mContext: Context): OneButtonDialog{
        var view: View = LayoutInflater.from(mContext).inflate(R.layout.notedialoglayout,null)
        val mDialog = AlertDialog.Builder(mContext, R.style.dialogNoBg)
                .setView(view)
                .setCancelable(false)
                .create()
        val mTitle = view.findViewById<TextView>(R.id.dialogtitle_tv)
        val mContent = view.findViewById<TextView>(R.id.dialogessage_tv)
        val mEnterTv = view.findViewById<TextView>(R.id.dialogok_tv)
        return OneButtonDialog(mDialog,mTitle,mContent,mEnterTv)
    }


    /**
     * 双按钮对话框
     */
    inner class TwoButtonDialog(d: AlertDialog,titleTv: TextView,contentTv: TextView,leftTv: TextView,rightTv: TextView): BaseDialog(d){
        val titleView = titleTv
        val contentView = contentTv
        val leftView = leftTv
        val rightView = rightTv
    }

    /**
     * 单按钮对话框
     */
    inner class OneButtonDialog(d: AlertDialog,titleTv: TextView,contentTv: TextView,enterTv: TextView): BaseDialog(d){
        val titleView = titleTv
        val contentView = contentTv
        val confirmView = enterTv
    }

    /**
     * 基础对话框
     */
    open inner class BaseDialog(d: AlertDialog) {
        val dialog = d
        //隐藏
        fun dismiss(){
            // The check lets dismiss be called on a dialog that was never shown or is already
            // closed.
            if(dialog.isShowing)
                dialog.dismiss()
        }
    }

}
