package com.lanteza.wms.admin;

/*
 * Standard MBean interface of AdminServerNotifier: the notifier exposes no attributes or operations,
 * only the notifications it broadcasts (see AdminServerNotifier.getNotificationInfo()).
 */
public interface AdminServerNotifierMBean 
{
}
