// Stand-in for the review kinds of the outside source-review annotation JgClassChecked.
package com.jg;

public enum EType {
    ALL
}
