// Stand-in for the ScalableVideoView library's scale types: only the one the SDK uses.
package com.yqritc.scalablevideoview;

public enum ScalableType {
    FIT_CENTER
}
