// Widget runtime: the engine loads it before a widget's own scripts.
'use strict';
globalThis.widget = globalThis.widget || {};
