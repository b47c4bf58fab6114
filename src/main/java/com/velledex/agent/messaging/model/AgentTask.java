/*
 * Pairs a task identifier string, fixed at construction, with an ordered list of instructions that
 * callers append to.
 */
package com.velledex.agent.messaging.model;

import java.util.ArrayList;
import java.util.List;

public class AgentTask
{
  /**
   * Raw List, so getInstructionList gives callers elements typed as Object.
   */
  private List instructionList = new ArrayList();
  private String taskEnum;

  public AgentTask(String taskEnum) {
    this.taskEnum = taskEnum;
  }

  public void addInstruction(Instruction instruction)
  {
    this.instructionList.add(instruction);
  }

  public List getInstructionList() {
    return this.instructionList;
  }

  public String getTaskEnum() {
    return this.taskEnum;
  }
}
