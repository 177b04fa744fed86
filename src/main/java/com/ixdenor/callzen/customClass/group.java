package com.ixdenor.callzen.customClass;

import java.util.Objects;

/**
 * A portal group header. Two groups are the same when both name and image key are equal.
 */
public class group {
    public String imgid;
    public String name;

    public group(){}

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof group)) {
            return false;
        }
        group another = (group) o;
        return Objects.equals(imgid, another.imgid) && Objects.equals(name, another.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(imgid, name);
    }
}
