package com.lanteza.wms.util;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.function.Function;

/**
 * Test support: an instance of an interface whose methods answer from a map by method name (a Function
 * answer is applied to the call's arguments), else with null, 0 or false.
 */
public class FakeInterfaces
{
	@SuppressWarnings("unchecked")
	public static <T> T fake(Class<T> cls, Map<String, Object> answers)
	{
		return (T)Proxy.newProxyInstance(cls.getClassLoader(), new Class<?>[]{cls}, (p, m, args) -> {
			if (answers.containsKey(m.getName()))
			{
				Object answer = answers.get(m.getName());
				return answer instanceof Function ? ((Function<Object[], Object>)answer).apply(args) : answer;
			}
			Class<?> r = m.getReturnType();
			return r == boolean.class ? (Object)Boolean.FALSE : r == int.class ? (Object)0 : r == long.class ? (Object)0L : null;
		});
	}
}
