// Stand-in for the Umeng push SDK's message: push is not rebuilt, so no message carries any content.
package com.umeng.message.entity;

public class UMessage {
}
