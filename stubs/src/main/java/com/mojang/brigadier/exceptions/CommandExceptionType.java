// Stand-in for Brigadier's CommandExceptionType (host API; not the real class): marker for exception factories.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
