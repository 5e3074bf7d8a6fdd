package com.zalronix.model;

public class ContractSpecification {
}
