// Stand-in for the board's com.norletor.commonframework.ModuleType: the market the board's software module is set up for.
package com.norletor.commonframework;

public enum ModuleType {
    Education, Enterprise
}
