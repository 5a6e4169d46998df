/*
 * Meta event carrying only the missing ACCESS_NETWORK_STATE permission meta type.
 */
package com.lanviza.events;

public class NetworkStatePermissionEvent extends MetaEvent
{
    public NetworkStatePermissionEvent()
    {
        super(META_TYPE_MISSING_PERMISSION_ACCESS_NETWORK_STATE);
    }
}
