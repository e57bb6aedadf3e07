/*
 * Stand-in for Xiaomi's MiPush client SDK: a received message.
 */
package com.xiaomi.mipush.sdk;

/**
 * Keeps content, description and passThrough from its constructor for getters and toString.
 */
public class MiPushMessage {
    private String content;
    private String description;
    private int passThrough;

    public MiPushMessage(String content, String description, int passThrough) {
        this.content = content;
        this.description = description;
        this.passThrough = passThrough;
    }

    public String getContent() {
        return content;
    }

    public String getDescription() {
        return description;
    }

    public int getPassThrough() {
        return passThrough;
    }

    @Override
    public String toString() {
        return "MiPushMessage{content=" + content + ", description=" + description
                + ", passThrough=" + passThrough + "}";
    }
}
