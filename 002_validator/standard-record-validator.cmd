@echo off
java -jar "%~dp0target\standard-record-validator.jar" %*
