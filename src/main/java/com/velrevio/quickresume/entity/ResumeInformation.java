/*
 * Holds a resume's name, a time string and an activity class, all set once by its single
 * constructor.
 */
package com.velrevio.quickresume.entity;

import androidx.appcompat.app.AppCompatActivity;

public class ResumeInformation {

    Class<AppCompatActivity> activityClass;
    String ResumeName,ResumeTime;

    public ResumeInformation(String resumeName, String resumeTime, Class<AppCompatActivity> activityClass) {
        ResumeName = resumeName;
        ResumeTime = resumeTime;
        this.activityClass = activityClass;
    }

}
