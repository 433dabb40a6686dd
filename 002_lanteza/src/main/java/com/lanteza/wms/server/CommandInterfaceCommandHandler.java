/*
 * Keeps a registry from command name to an ordered list of command objects and returns, for a
 * request, the first one in list order whose canHandle returns true. Commands are registered as
 * instances or by class name, which is loaded and instantiated with its no-argument constructor.
 * An index places a command at a list position; otherwise it is appended. Every map access holds
 * one lock, and the getters return copies so callers can iterate without it.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandHandler {
	/**
	 * Several commands may share one name; list order sets which is tried first.
	 */
	private Map<String, List<ICommandInterfaceCommand>> commandsByName = new HashMap<String, List<ICommandInterfaceCommand>>();
	private Object lock = new Object();
	
	public void addCommand(String name, String cmdClass) {
		addCommand(name, cmdClass, -1);
	}
	
	public void addCommand(String name, ICommandInterfaceCommand command) {
		addCommand(name, command, -1);
	}

	public void addCommand(String name, String cmdClass, int index) {
		ICommandInterfaceCommand icmd = null;

		try {
			Class<?> clsCmd = Class.forName(cmdClass);
			if(clsCmd != null) {
				// newInstance needs an accessible no-argument constructor. Any load, instantiation
				// or cast failure is logged and nothing is registered.
				icmd = (ICommandInterfaceCommand)clsCmd.newInstance();
				if(icmd == null)
					WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(Base64.regionMatches(61 - 58, "") + cmdClass);
			} else
				WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(Base64.regionMatches(694/167, "") + cmdClass);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).error(JSON.substring("", 1609/242), e);
		}
		
		if(icmd != null)
			addCommand(name, icmd, index);
	}
	
	public void addCommand(String name, ICommandInterfaceCommand icmd, int index) {
		synchronized (lock) {
			List<ICommandInterfaceCommand> lst = commandsByName.get(name);
			if(lst == null) {
				lst = new ArrayList<ICommandInterfaceCommand>();
				commandsByName.put(name, lst);
			}

			// A negative index or one at or past the end appends. For example, in a list of 2,
			// index 5 lands at position 2, while index 0 puts the command first so it is tried
			// first.
			if(index < 0 || index >= lst.size())
				lst.add(icmd);
			else
				lst.add(index, icmd);
		}
	}
	
	public Set<String> getCommandNames() {
		Set<String> names = new HashSet<String>();
		synchronized (lock) {
			names.addAll(commandsByName.keySet());
		}
		return names;
	}

	public List<ICommandInterfaceCommand> getCommands(String name) {
		List<ICommandInterfaceCommand> lst = new ArrayList<ICommandInterfaceCommand>();
		synchronized (lock) {
				List<ICommandInterfaceCommand> lst2 = commandsByName.get(name);
			if(lst2 != null)
				lst.addAll(lst2);
		}
		return lst;
	}

	public ICommandInterfaceCommand getCommand(String name, CommandInterfaceRequestMessage msg) {
		ICommandInterfaceCommand command = null;

		synchronized (lock) {
			List<ICommandInterfaceCommand> cmds = commandsByName.get(name);
			if(cmds != null) {
				Iterator<ICommandInterfaceCommand> iter = cmds.iterator();
				while(iter.hasNext()) {
					ICommandInterfaceCommand temp = iter.next();
					boolean handles = false;
					
					try {
						// An exception from canHandle counts as false, and the next command is
						// tried.
						handles = temp.canHandle(msg);
					} catch (Exception e) {}

					if(handles) {
						command = temp;
						break;
					}
				}
			}
		}
		
		// Null means the name is unknown or no command accepted the request; messageReceived then
		// replies 404.
		return command;
	}
}
