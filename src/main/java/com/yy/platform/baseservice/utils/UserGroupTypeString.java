package com.yy.platform.baseservice.utils;

import java.util.Objects;

/**
 * A string broadcast group; kept in sets, so equal type and id make equal groups.
 */
public class UserGroupTypeString {
    public final long groupType;
    public final String groupId;

    public UserGroupTypeString(long groupType, String groupId) {
        this.groupType = groupType;
        this.groupId = groupId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UserGroupTypeString)) {
            return false;
        }
        UserGroupTypeString other = (UserGroupTypeString) o;
        // Objects.equals lets a null groupId equal another null one.
        return groupType == other.groupType && Objects.equals(groupId, other.groupId);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal groups hash alike.
        return Objects.hash(groupType, groupId);
    }
}
