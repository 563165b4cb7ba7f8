/*
 * Pairs a numeric group type with a numeric group id, both fixed at construction.
 */
package com.yy.platform.baseservice.utils;

/**
 * A numeric broadcast group.
 */
public class UserGroupType {
    public final long groupType;
    public final long groupId;

    public UserGroupType(long groupType, long groupId) {
        this.groupType = groupType;
        this.groupId = groupId;
    }
}
