// Stands in for the native agent's message framework: the named values that go with a message.
package com.vmware.vdi.mfwj;

import java.util.TreeMap;

public class PropertyBag extends TreeMap {
}
